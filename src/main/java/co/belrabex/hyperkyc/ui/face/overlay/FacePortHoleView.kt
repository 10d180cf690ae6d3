/*
 * Draws the selfie overlay in an offscreen layer. It fills the view with the custom drawable, or
 * with a plain or dimmed colour, then clears an oval at circleBounds so the preview underneath
 * shows through. It then strokes a border whose colour follows status. onSizeChanged keeps
 * circleBounds a centred circle, and every setter and property invalidates the view so the next
 * onDraw uses the new value.
 */
package co.belrabex.hyperkyc.ui.face.overlay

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
import android.widget.ImageView
import androidx.annotation.ColorInt
import co.belrabex.hyperkyc.FaceStatus
import co.belrabex.hyperkyc.PortHoleOutlineProvider
import kotlin.math.min

/**
 * Overlay of the selfie camera: a (dimmable) background with a circular hole over the preview,
 * whose border is coloured by the detection [status].
 */
class FacePortHoleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // CLEAR erases whatever it covers. Because the oval is drawn inside the saveLayer, only
        // the overlay just drawn there is erased.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 4 dp converted to pixels; on a density-3 screen that is 12 px.
        strokeWidth = 4f * resources.displayMetrics.density
    }

    private var customBackground: Drawable? = null

    @ColorInt
    private var overlayColor = Color.WHITE

    @ColorInt
    private var dimmedOverlayColor = Color.argb(128, 0, 0, 0)

    /**
     * Filled in place by onSizeChanged and read by onDraw, getAreaOfInterest and the outline
     * provider. It stays empty until the first layout.
     */
    val circleBounds = RectF()

    var isDimmed = false
        set(value) {
            field = value
            invalidate()
        }

    var status: FaceStatus = FaceStatus.NEUTRAL
        set(value) {
            field = value
            invalidate()
        }

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        val background = customBackground
        // Dimming takes priority over a custom background: while dimmed, the flat dimmed colour is
        // drawn instead.
        if (background != null && !isDimmed) {
            background.setBounds(0, 0, width, height)
            background.draw(canvas)
        } else {
            overlayPaint.color = if (isDimmed) dimmedOverlayColor else overlayColor
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
        }
        // The hole is cut before restoreToCount, so it is composited with the overlay inside the
        // layer.
        canvas.drawOval(circleBounds, holePaint)
        canvas.restoreToCount(save)
        // The border is drawn after the layer is restored, so the CLEAR hole does not erase it.
        borderPaint.color = when (status) {
            FaceStatus.SUCCESS -> Color.rgb(0, 160, 80)
            FaceStatus.ERROR -> Color.rgb(210, 40, 40)
            FaceStatus.NEUTRAL -> Color.WHITE
        }
        canvas.drawOval(circleBounds, borderPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Example: a 1080×1920 view gives a diameter of 810, left 135 and top 555, so the circle
        // spans 135..945 horizontally and 555..1365 vertically.
        val diameter = min(w, h) * 0.75f
        val left = (w - diameter) / 2f
        val top = (h - diameter) / 2f
        circleBounds.set(left, top, left + diameter, top + diameter)
    }

    /** The hole, in this view's pixels. */
    fun getAreaOfInterest(): RectF = RectF(circleBounds)

    fun setOverlayColor(@ColorInt color: Int) {
        overlayColor = color
        invalidate()
    }

    fun setDimmedOverlayColor(@ColorInt color: Int) {
        dimmedOverlayColor = color
        invalidate()
    }

    fun setCustomBackground(drawable: Drawable?) {
        customBackground = drawable
        invalidate()
    }

    /** Clips [imageView] to the hole, shrunk by [radiusPx]. */
    fun applyCircleOutline(imageView: ImageView, radiusPx: Float) {
        imageView.outlineProvider = PortHoleOutlineProvider(this, radiusPx)
        // Without clipToOutline, the outline provider would not clip the image's drawing.
        imageView.clipToOutline = true
    }
}
