/*
 * Watches completed camera2 captures and sets a shared flag once the results show the requested
 * settings in effect. Each result is checked for a contrast-curve tonemap and, when autoExposure
 * is true, for auto-exposure switched off. The flag is only ever set to true here, never reset.
 */
package co.belrabex.hyperkyc

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import java.util.concurrent.atomic.AtomicBoolean

class AutoExposureCaptureCallback(
    private val converged: AtomicBoolean,
    private val autoExposure: Boolean
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        val tonemapModeResult = result.get(CaptureResult.TONEMAP_MODE)
        val tonemapReady = tonemapModeResult != null
                && tonemapModeResult == CameraMetadata.TONEMAP_MODE_CONTRAST_CURVE

        val aeModeResult = result.get(CaptureResult.CONTROL_AE_MODE)
        // With autoExposure false the AE mode is ignored, so the tonemap check alone decides.
        val aeReady = !autoExposure
                || (aeModeResult != null
                && aeModeResult == CaptureRequest.CONTROL_AE_MODE_OFF)

        if (tonemapReady && aeReady) {
            converged.set(true)
        }
    }
}
