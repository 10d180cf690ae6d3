/*
 * Collects face detection results and turns each change of detection state into a Detecting camera
 * state on the engine. Results are dropped while a capture is running or once auto-capture has
 * been triggered. Repeated states are filtered by comparing against the engine's stored
 * detectState. A change also sends its metrics to analytics, when present, and one first-frame
 * event per tracker.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.AnalyticsTracker
import co.belrabex.hyperkyc.FaceDetectionResult
import co.belrabex.hyperkyc.ui.face.capture.models.FaceCameraState
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import kotlinx.coroutines.flow.FlowCollector

internal class DetectionStateCollector(private val owner: FaceCameraEngine) :
    FlowCollector<FaceDetectionResult> {

    override suspend fun emit(value: FaceDetectionResult) {
        val state = value.state
        if (owner.isCapturing()) return
        if (owner.cameraState.value == FaceCameraState.AutoCaptureTriggered) return
        if (owner.detectState != state) {
            owner.detectState = state
            owner.cameraState.value = FaceCameraState.Detecting(state)
            value.metrics?.let { owner.analytics.value.trackFaceState(state, it) }
            // Stub states never count as the first processed frame; firstFrameTracked makes the
            // event fire at most once.
            if (state !is FaceDetectState.Stub) {
                val tracker: AnalyticsTracker = owner.analytics.value
                // Anonymous state classes have no simple name, so an empty string is sent instead.
                val stateName = state::class.simpleName ?: ""
                if (!tracker.firstFrameTracked) {
                    tracker.firstFrameTracked = true
                    tracker.trackEvent(
                        "Selfie - Camera First Frame Processed",
                        "faceDetectionState" to stateName
                    )
                }
            }
        }
    }
}
