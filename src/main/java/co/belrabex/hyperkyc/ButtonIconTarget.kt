/*
 * Coil target that scales a loaded drawable to a square bitmap whose side is the button's text
 * size in pixels. It shows that bitmap after the text with the tint cleared, so the bitmap's own
 * colours show. Start and error callbacks do nothing, leaving the current icon in place.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target
import com.google.android.material.button.MaterialButton

class ButtonIconTarget(private val button: MaterialButton) : Target {
    override fun onStart(placeholder: Drawable?) {}

    override fun onError(error: Drawable?) {}

    override fun onSuccess(result: Drawable) {
        val textSizeFloat = button.textSize
        // toInt truncates, so a 42.7px text size gives a 42px icon.
        val textSize = textSizeFloat.toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(
            result.toBitmap(),
            textSize,
            textSize,
            true
        )
        val icon = BitmapDrawable(
            AppContext.appCtx.resources,
            scaledBitmap
        )
        button.icon = icon
        button.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_END
        button.iconTint = null
    }
}
