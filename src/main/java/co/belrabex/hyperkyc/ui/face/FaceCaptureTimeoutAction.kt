/*
 * Logs a selfie capture time-out event through the engine's analytics, then sets the engine's
 * camera state to CaptureTimedOut.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.ui.face.capture.models.FaceCameraState

/** Fires when face capture times out. */
internal class FaceCaptureTimeoutAction(
    private val engine: FaceCameraEngine
) : Function0<Unit> {
    override fun invoke() {
        engine.analytics.value.trackEvent("Selfie - Face Capture Time Out")
        engine.cameraState.value = FaceCameraState.CaptureTimedOut
    }
}
