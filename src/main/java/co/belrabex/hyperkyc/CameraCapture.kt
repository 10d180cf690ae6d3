package co.belrabex.hyperkyc

import android.graphics.Bitmap
import android.util.Size

/**
 * Result of a single camera capture.
 */
data class CameraCapture(
  val bitmap: Bitmap,
  val rotation: Int,
  val imageSize: Size
)
