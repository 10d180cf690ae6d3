package co.belrabex.hyperkyc

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.graphics.drawable.toBitmap
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import coil.target.Target
import com.google.android.material.button.MaterialButton

/**
 * Puts a loaded gradient image behind a button, stretched to the button, with the corner radius
 * (dp) and the border colour of the theme. Start and error leave the button as it is.
 */
internal class ButtonBackgroundTarget(
    styler: ThemeStyler,
    private val button: MaterialButton,
    private val cornerRadius: Float,
    private val borderColor: String?,
) : Target {

    override fun onSuccess(result: Drawable) {
        val radius = cornerRadius * button.resources.displayMetrics.density
        val image = RoundedBitmapDrawableFactory.create(button.resources, result.toBitmap(button.width, button.height))
            .apply { cornerRadius = radius }
        val border = ThemeStyler.parseColorOrNull(borderColor)?.let { color ->
            GradientDrawable().apply {
                cornerRadius = radius
                setStroke(button.strokeWidth, color)
            }
        }
        button.background = if (border == null) image else LayerDrawable(arrayOf(image, border))
    }
}
