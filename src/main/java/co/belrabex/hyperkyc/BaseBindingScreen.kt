package co.belrabex.hyperkyc

import android.content.Context
import androidx.viewbinding.ViewBinding
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import org.koin.core.Koin
import org.koin.mp.KoinPlatformTools

abstract class BaseBindingScreen<T : ViewBinding>(
    val binding: ViewBinding,
    val viewModel: BarcodeScannerHost,
    val uiConfigUtil: ThemeStyler,
) : SdkKoinComponent {
    /**
     * Resolved on first access from the SDK's own Koin container rather than the global one.
     */
    val appContext: Context by lazy(KoinPlatformTools.defaultLazyMode()) { getKoin().get<Context>() }

    open fun onSetup() {}

    var ready: Boolean = false

    /**
     * Final so no screen can switch to a different Koin container.
     */
    final override fun getKoin(): Koin = SdkKoinContext.koin
}
