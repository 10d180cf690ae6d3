package co.belrabex.hyperkyc

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath

/** Plays a screen's Lottie animation: the configured URL if any, else the bundled asset, tinted. */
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

    fun load(view: LottieAnimationView, assetName: String, url: String, tint: String?) =
        loadAnimation(view, assetName, url, tint)

    /** Stops the animation and any pending load on [view]. */
    fun cancel(view: LottieAnimationView) = view.cancelAnimation()
}
