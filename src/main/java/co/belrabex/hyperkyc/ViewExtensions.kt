package co.belrabex.hyperkyc

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath

internal fun View.setOnClickFunction(action: () -> Unit) {
    setOnClickListener { action() }
}

/** Plays the animation at [url]; without one, the bundled loader (res/raw/hk_loader.json). */
internal fun LottieAnimationView.loadAnimation(url: String?) {
    if (url.isNullOrBlank()) setAnimation(R.raw.hk_loader) else setAnimationFromUrl(url)
}

/** Tints every layer with [color] ("#RRGGBB" / "#RRGGBBAA"); an unparsable or null colour leaves it as is. */
internal fun LottieAnimationView.applyTint(context: Context, color: String?) {
    val tint = ThemeStyler.parseColorOrNull(color) ?: return
    addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) { PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP) }
}
