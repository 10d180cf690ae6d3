/*
 * Sweeps a scan-line image up and down inside this frame. setScanBounds and scheduleAnimation both
 * post their work, so it runs after layout has measured the line; calling setScanBounds first
 * keeps its post ahead in the queue, so scanDistance is set before the animator reads it.
 * Attaching and detaching restart and cancel the animation.
 */
package co.belrabex.hyperkyc.ui.barcode.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.dpToPx

class ScanningIndicator
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
  private val scanLineView: AppCompatImageView = AppCompatImageView(context)
  private val padding = 8.dpToPx

  private var animator: ObjectAnimator? = null
  private var scanDistance = 0

  init {
    // Scan line image stretched across the full width
    scanLineView.apply {
      setImageResource(R.drawable.hk_scan_line)
      scaleType = ImageView.ScaleType.FIT_XY
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 6.dpToPx)
      elevation = 12f
    }
    clipChildren = true
    addView(scanLineView)
  }

  /**
   * Call with AOI height whenever it changes.
   *
   * @param aoiHeightPx The height of the area of interest in pixels
   */
  fun setScanBounds(aoiHeightPx: Int) {
    post() {
      // Travel leaves padding at the top and bottom; for example, a 300 px area, a 6 px line and 8
      // px padding give 278, so the line moves from 8 to 286.
      scanDistance = aoiHeightPx - scanLineView.height - padding * 2
    }
  }

  fun scheduleAnimation() {
    post {
      // Zero or negative travel, from an unset or too-small area, starts no animation.
      if (scanDistance <= 0) return@post
      animator?.cancel()
      animator =
        ObjectAnimator.ofFloat(
            scanLineView,
            View.TRANSLATION_Y,
            padding.toFloat(),
            (padding + scanDistance).toFloat(),
          )
          .apply {
            duration = 2500L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
          }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Restarts the animator that detaching cancelled.
    animator?.let { if (!it.isStarted) it.start() }
  }

  override fun onDetachedFromWindow() {
    animator?.cancel()
    super.onDetachedFromWindow()
  }
}
