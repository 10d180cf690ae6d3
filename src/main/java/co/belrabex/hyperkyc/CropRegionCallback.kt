/*
 * Watches completed capture results and raises a shared flag when the camera's crop region shrinks
 * too far.
 */
package co.belrabex.hyperkyc

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The tooSmall flag belongs to the caller; this class only ever sets it to true and never clears
 * it.
 */
class CropRegionCallback(
  private val minWidth: Int,
  private val tooSmall: AtomicBoolean,
) : CameraCaptureSession.CaptureCallback() {
  override fun onCaptureCompleted(
    session: CameraCaptureSession,
    request: CaptureRequest,
    result: TotalCaptureResult,
  ) {
    val rect = result.get(CaptureResult.SCALER_CROP_REGION) ?: return
    // Example: minWidth 1000 sets the flag for crop widths below 900. A result with no crop region
    // leaves the flag unchanged.
    if (rect.width() < 0.9f * minWidth) {
      tooSmall.set(true)
    }
  }
}
