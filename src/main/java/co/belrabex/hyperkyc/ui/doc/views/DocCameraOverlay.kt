/*
 * Draws a custom background or a dimming colour over the whole view, then, unless dimmed, erases a
 * rounded cutout to transparent so the preview shows through. The border is redrawn on top in
 * white, green or red. Each setter stores its value and calls invalidate, so the next onDraw
 * applies it.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

/**
 * Dims the camera preview around a centred cutout with the document's width/height ratio and
 * draws the cutout's border in the detection status colour.
 */
internal class DocCameraOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    enum class Status { SUCCESS, ERROR }

    /**
     * The default ratio is about 1.586 (85.60 / 53.98); setCutoutAspectRatio replaces it.
     */
    private var aspectRatio = 85.60f / 53.98f
    private var overlayColor = Color.argb(160, 0, 0, 0)
    private var customBackground: Drawable? = null
    private var dimmed = false
    private var status: Status? = null

    /**
     * CLEAR erases the pixels already drawn, which opens the cutout in the overlay.
     */
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
    }

    /** The cutout in this view's pixels: 90% of the width, centred, height from the aspect ratio. */
    val cutoutBounds: RectF
        get() {
            // For a 1000×2000 view at ratio 1.586: w = 900, h ≈ 567.5, left = 50 and top ≈ 716.2.
            val w = width * 0.9f
            val h = w / aspectRatio
            val left = (width - w) / 2f
            val top = (height - h) / 2f
            return RectF(left, top, left + w, top + h)
        }

    init {
        // A software layer makes CLEAR erase this view's pixels to transparent instead of drawing
        // black.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setCutoutAspectRatio(ratio: Float) {
        aspectRatio = ratio
        invalidate()
    }

    fun setOverlayColor(color: Int) {
        overlayColor = color
        invalidate()
    }

    fun setStatus(status: Status) {
        this.status = status
        invalidate()
    }

    fun setDimmed(dimmed: Boolean) {
        this.dimmed = dimmed
        invalidate()
    }

    fun setCustomBackground(drawable: Drawable) {
        customBackground = drawable
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cutout = cutoutBounds
        val background = customBackground
        if (background != null) {
            background.setBounds(0, 0, width, height)
            background.draw(canvas)
        } else {
            canvas.drawColor(overlayColor)
        }
        // A dimmed overlay keeps the cutout covered while a capture is processed.
        if (!dimmed) canvas.drawRoundRect(cutout, 16f, 16f, clearPaint)
        // With no status set yet, the border is white.
        borderPaint.color = when (status) {
            Status.SUCCESS -> Color.GREEN
            Status.ERROR -> Color.RED
            null -> Color.WHITE
        }
        canvas.drawRoundRect(cutout, 16f, 16f, borderPaint)
    }
}
