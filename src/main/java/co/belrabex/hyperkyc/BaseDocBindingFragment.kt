package co.belrabex.hyperkyc

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.viewbinding.ViewBinding
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.doc.DocVM
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One screen of the document fragment, bound to its inflated layout. The fragment calls
 * onAttachLogged when the screen is shown and onDetachLogged when the next state replaces it;
 * work started with launchWhenAttached ends at detach.
 */
internal abstract class BaseDocBindingFragment<B : ViewBinding>(
    val binding: B,
    val viewModel: DocVM,
    val uiConfigUtil: ThemeStyler,
) {
    private val attachedScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val animationHelper = AnimationHelper()

    open fun setupViews() {}
    open fun setupListeners() {}
    open fun observeState() {}
    open fun setupObservers() {}
    open fun applyTheme() {}
    open fun logStart() {}
    open fun logStop() {}

    fun onAttachLogged() {
        setupViews()
        setupListeners()
        observeState()
        setupObservers()
        applyTheme()
        logStart()
    }

    fun onDetachLogged() {
        attachedScope.cancel()
        logStop()
    }

    fun launchWhenAttached(block: suspend CoroutineScope.() -> Unit): Job = attachedScope.launch(block = block)

    /** Plays a screen's Lottie animation: the configured URL if any, else the bundled asset. */
    class AnimationHelper {
        fun loadAnimation(view: LottieAnimationView, assetName: String, url: String, tint: String?) {
            // Missing art is not an error: the view just stays empty.
            view.setFailureListener { }
            if (url.isNotBlank()) view.setAnimationFromUrl(url) else view.setAnimation(assetName)
            ThemeStyler.parseColorOrNull(tint)?.let { color ->
                view.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
                    PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
            }
            view.playAnimation()
        }
    }
}
