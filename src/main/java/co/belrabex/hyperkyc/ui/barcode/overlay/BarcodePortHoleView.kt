package co.belrabex.hyperkyc.ui.barcode.overlay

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
import androidx.annotation.ColorInt
import kotlin.math.min

/**
 * View that draws an overlay (plain color or a custom drawable) with a rounded-square
 * hole punched through it using Porter-Duff CLEAR, leaving the camera preview visible
 * only inside the area of interest. A thin border is drawn around the hole.
 *
 * Public API:
 * - [areaOfInterest] Current hole bounds
 */
class BarcodePortHoleView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : View(context, attrs) {

  // --- Paints ---
  private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = Color.WHITE
  }

  private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
  }

  private var customBackground: Drawable? = null
  private val borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.BLACK
    style = Paint.Style.STROKE
    strokeWidth = 1f
  }

  // --- Geometry ---
  private val areaOfInterestRect = RectF()

  init {
    setLayerType(LAYER_TYPE_HARDWARE, null)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // The offscreen layer confines CLEAR to the overlay drawn into it, so the hole shows whatever
    // lies beneath this view once the layer is composited.
    val save = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)

    customBackground?.let {
      it.setBounds(0, 0, width, height)
      it.draw(canvas)
    } ?: run {
      canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlayPaint)
    }
    // Must follow the background draw inside the layer; drawn earlier it would clear nothing.
    canvas.drawRoundRect(areaOfInterestRect, cornerRadius, cornerRadius, holePaint)
    canvas.restoreToCount(save)

    // Drawn after restoring so the border is not erased and sits over the hole's edge.
    canvas.drawRoundRect(areaOfInterestRect, cornerRadius, cornerRadius, borderPaint)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    // Centered square hole spanning 70% of the shorter side
    val sizeAoi = min(w, h) * 0.7f
    val left = (w - sizeAoi) / 2f
    val top = (h - sizeAoi) / 2f
    areaOfInterestRect.set(left, top, left + sizeAoi, top + sizeAoi)
    cornerRadius = sizeAoi * 0.06f
  }

  /**
   * Returns a copy, so callers cannot move the hole.
   */
  val areaOfInterest: RectF
    get() = RectF(areaOfInterestRect)

  /**
   * Used only until the first onSizeChanged replaces it.
   */
  private var cornerRadius = 32f

  fun setCustomBackground(drawable: Drawable?) {
    customBackground = drawable
    invalidate()
  }

  fun setOverlayColor(@ColorInt color: Int) {
    overlayPaint.color = color
    invalidate()
  }
  
}
