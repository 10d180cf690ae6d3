package co.belrabex.hyperkyc.ui.config

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout

/** Other names the screens call ThemeStyler's members by. */
internal fun ThemeStyler.getConfig(): UIConfig = uiConfig

internal fun UIConfig.getAnimation(): UIConfig.Animation? = animation

internal fun ThemeStyler.getAccentColor(): String? = accentColor

internal fun ThemeStyler.applyRootStyle(view: ViewGroup) = applyBackground(view)

internal fun ThemeStyler.applyClientLogo(imageView: ImageView) = applyLogo(imageView)

internal fun ThemeStyler.applyCloseButtonStyle(imageView: ImageView) = applySecondaryIcon(imageView)

/** The background image, once loaded, handed to each callback as a drawable; none when it fails. */
@JvmName("applyBackgroundDrawables")
internal fun ThemeStyler.applyBackgroundWithImage(view: ConstraintLayout, vararg onLoaded: (Drawable) -> Unit) =
    applyBackgroundWithImage(view, { bitmap ->
        bitmap?.let { onLoaded.forEach { callback -> callback(BitmapDrawable(view.resources, bitmap)) } }
    })
