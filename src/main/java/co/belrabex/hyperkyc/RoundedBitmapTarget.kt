package co.belrabex.hyperkyc

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.doOnNextLayout
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import coil.target.Target
import com.google.android.material.button.MaterialButton

/**
 * Coil target that paints the loaded image into the button background, clipped to rounded corners,
 * with an optional border.
 */
internal class RoundedBitmapTarget(
    private val config: ThemeStyler,
    private val button: MaterialButton,
    private val radius: Float,
    private val borderColorKey: String?,
) : Target {

    /**
     * The placeholder and error states leave the button background unchanged.
     */
    override fun onStart(placeholder: Drawable?) {}

    override fun onError(error: Drawable?) {}

    override fun onSuccess(result: Drawable) {
        // Wait for the button to be laid out with a size before painting
        if (button.width == 0 || button.height == 0) {
            button.doOnNextLayout { onSuccess(result) }
            return
        }

        // Convert the Drawable to a Bitmap
        val sourceBitmap = result.toBitmap()

        // Get the dimensions of the button
        val buttonWidth = button.width
        val buttonHeight = button.height

        // Create a mutable bitmap with the same dimensions as the button
        val roundedBitmap = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(roundedBitmap)

        // Corner radius and stroke width in pixels
        val cornerRadius =
            (radius * AppContext.appCtx.resources.displayMetrics.density).toInt().toFloat()
        // Density is truncated before multiplying, so 2.75 gives a 2px stroke and 0.75 gives 0.
        val strokeWidth =
            1 * AppContext.appCtx.resources.displayMetrics.density.toInt()

        // Scale factors to match the source bitmap to the button dimensions
        val scaleX = buttonWidth.toFloat() / sourceBitmap.width
        val scaleY = buttonHeight.toFloat() / sourceBitmap.height

        // Apply the scaling matrix
        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)

        // Draw the scaled bitmap using the matrix
        val paint = Paint().apply {
            isAntiAlias = true
            shader = BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(matrix)
            }
        }

        // The fill is inset by the stroke width so it stays inside the border.
        val rect = RectF(
            strokeWidth.toFloat(),
            strokeWidth.toFloat(),
            buttonWidth.toFloat() - strokeWidth,
            buttonHeight.toFloat() - strokeWidth,
        )

        // Draw the rounded rectangle on the canvas
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        // Optional border color
        val borderColor =
            borderColorKey?.let {
                ThemeStyler.parseColorOrNull(it)
            }

        // The border is drawn only when the key parses to a color.
        if (borderColor != null) {
            val borderPaint = Paint().apply {
                isAntiAlias = true
                color = borderColor
                style = Paint.Style.STROKE
                this.strokeWidth = strokeWidth.toFloat()
            }
            // Adjust rectangle to account for half of the stroke width
            val borderRect = RectF(
                strokeWidth / 2f,
                strokeWidth / 2f,
                buttonWidth - strokeWidth / 2f,
                buttonHeight - strokeWidth / 2f,
            )
            // Draw the border
            canvas.drawRoundRect(
                borderRect,
                cornerRadius,
                cornerRadius,
                borderPaint,
            )
        }

        // Make background transparent
        button.backgroundTintMode = PorterDuff.Mode.SRC_OVER
        // A transparent tint with SRC_OVER leaves the bitmap colors unchanged.
        button.backgroundTintList =
            ColorStateList.valueOf(Color.TRANSPARENT)

        button.background =
            BitmapDrawable(AppContext.appCtx.resources, roundedBitmap)
    }
}
