/*
 * Turns auto-triggered capture events into analytics and a camera-state change, and ignores every
 * other event.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.ui.face.capture.models.FaceCameraState
import kotlinx.coroutines.flow.FlowCollector

internal class AutoCaptureCollector(
    private val engine: FaceCameraEngine,
) : FlowCollector<FaceFlowEvent> {
    override suspend fun emit(value: FaceFlowEvent) {
        if (value == FaceFlowEvent.CaptureAutoTriggered) {
            val analytics = engine.analytics.value
            analytics.captureClickTime = System.currentTimeMillis()
            // timeSpent runs from the session start to now, so a start of 1000 ms and a current
            // time of 4000 ms give 3000.
            analytics.trackEvent(
                "Selfie - Capture Screen Capture Button Clicked",
                "timeSpent" to (System.currentTimeMillis() - analytics.sessionStartMillis),
            )
            // Triggers auto capture
            engine.cameraState.value = FaceCameraState.AutoCaptureTriggered
        }
    }
}
