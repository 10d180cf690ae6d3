package co.belrabex.hyperkyc.ui.config

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.constraintlayout.widget.ConstraintLayout

/** The background image, once loaded, handed to each callback as a drawable; none when it fails. */
@JvmName("applyBackgroundDrawables")
internal fun ThemeStyler.applyBackgroundWithImage(view: ConstraintLayout, vararg onLoaded: (Drawable) -> Unit) =
    applyBackgroundWithImage(view, { bitmap ->
        bitmap?.let { onLoaded.forEach { callback -> callback(BitmapDrawable(view.resources, bitmap)) } }
    })
