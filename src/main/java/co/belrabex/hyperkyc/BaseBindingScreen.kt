package co.belrabex.hyperkyc

import android.content.Context
import androidx.viewbinding.ViewBinding
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import org.koin.core.Koin
import org.koin.mp.KoinPlatformTools

internal abstract class BaseBindingScreen<T : ViewBinding>(
    val binding: T,
    val viewModel: BarcodeViewModel,
    val themeStyler: ThemeStyler,
) : KoinComponentHolder {
    /**
     * Resolved on first access from the SDK's own Koin container rather than the global one.
     */
    val appContext: Context by lazy(KoinPlatformTools.defaultLazyMode()) { getKoin().get<Context>() }

    open fun onSetup() {}

    var ready: Boolean = false

    val uiConfigUtil: ThemeStyler get() = themeStyler

    val animationHelper = AnimationHelper()

    /**
     * Set by the fragment before setup and cleared before detach, so a screen is set up and
     * detached at most once.
     */
    var isAttached: Boolean = false

    val isReady: Boolean get() = isAttached

    /** Themes the views, then fills them from the state. */
    open fun setupViews() {
        applyUiConfig()
        renderContent()
    }

    open fun setupListeners() {
        setupProceedClick()
    }

    open fun setupObservers() {}

    fun detach() {
        cleanup()
    }

    open fun applyUiConfig() {}

    open fun renderContent() {}

    open fun setupProceedClick() {}

    open fun cleanup() {}

    /**
     * Final so no screen can switch to a different Koin container.
     */
    final override fun getKoin(): Koin = KoinInstance.koin
}

