/*
 * Applies each face capture UI state to the view model. Most states are written to its capture
 * state unchanged, but Detecting first gets a status text chosen for its detection state.
 * Alongside this, the collector records one-time analytics on the view model's tracker and stamps
 * the capture start time. It also turns errors into a response event instead of a state, and runs
 * the capture sequence before publishing CaptureCompleted.
 */
package co.belrabex.hyperkyc.ui.face

import androidx.lifecycle.viewModelScope
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import co.belrabex.hyperkyc.ui.face.models.FaceCaptureUIState
import co.belrabex.hyperkyc.webCore.models.FaceNativeResponse
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class UiStateCollector(
private val owner: FaceCaptureViewModel) : FlowCollector<FaceCaptureUIState> {
    override suspend fun emit(uiState: FaceCaptureUIState) {
        when (uiState) {
            is FaceCaptureUIState.Detecting -> {
                // Update overlay feedback text based on detection state
                val detectionState = uiState.detectionState
                val hvAnalytics = owner.statusTexts.value
                // The when covers every detection state. Several states share a text: FaceDisabled
                // shows holdSteady like FaceDetected, and Stub shows positionFace like
                // FaceNotDetected.
                val feedbackText = when (detectionState) {
                    is FaceDetectState.FaceDetected -> hvAnalytics.holdSteady
                    is FaceDetectState.FaceDisabled -> hvAnalytics.holdSteady
                    is FaceDetectState.FaceStayStill -> hvAnalytics.holdStill
                    is FaceDetectState.FaceNotStraight -> hvAnalytics.lookStraight
                    is FaceDetectState.FaceTooClose -> hvAnalytics.tooClose
                    is FaceDetectState.FaceTooFar -> hvAnalytics.tooFar
                    is FaceDetectState.MultipleFaces -> hvAnalytics.multipleFaces
                    is FaceDetectState.FaceNotDetected, is FaceDetectState.Stub -> hvAnalytics.positionFace
                }
                // Only statusText is replaced; the published copy keeps the rest of the incoming
                // Detecting state.
                owner._captureUiState.value = uiState.copy(
                    statusText = feedbackText
                )

                // Detection state milestone
                if (detectionState !is FaceDetectState.FaceNotDetected &&
                    detectionState !is FaceDetectState.FaceDisabled &&
                    detectionState !is FaceDetectState.Stub) {
                    // This fires on the first state that shows a face of any kind. For example, an
                    // initial FaceTooFar is logged with faceDetectionState FaceTooFar. A null
                    // simpleName is sent as an empty string.
                    val hvAnalyticsRef = owner.analyticsTracker
                    val stateName = detectionState::class.simpleName ?: ""
                    if (!hvAnalyticsRef.firstFaceDetected) {
                        hvAnalyticsRef.firstFaceDetected = true
                        hvAnalyticsRef.trackEvent(
                            "Selfie - Camera First Face Detected",
                            "faceDetectionState" to stateName
                        )
                    }
                }

                // First meaningful milestone
                if (detectionState is FaceDetectState.FaceDetected && !owner.analyticsTracker.firstMeaningfulFaceDetected) {
                    // Only FaceDetected counts here. If FaceTooFar came first, this event follows
                    // on a later emission; if FaceDetected comes first, both events fire in the
                    // same emit.
                    owner.analyticsTracker.firstMeaningfulFaceDetected = true
                    owner.analyticsTracker.trackEvent("Selfie - Camera First Meaningful Face Detected")
                }
            }
            FaceCaptureUIState.Capturing -> {
                // Track capture start time
                val hvAnalytics = owner.analyticsTracker
                // Zero means unset, so repeated Capturing states keep the first timestamp.
                if (hvAnalytics.captureStartMillis == 0L) {
                    hvAnalytics.captureStartMillis = System.currentTimeMillis()
                }
                owner._captureUiState.value = uiState
            }
            FaceCaptureUIState.Idle, FaceCaptureUIState.Completed -> {
                owner._captureUiState.value = uiState
            }

            FaceCaptureUIState.TimedOut -> {
                owner._captureUiState.value = uiState
            }
            FaceCaptureUIState.AutoCapture -> {
                owner._captureUiState.value = uiState
            }
            is FaceCaptureUIState.Error -> {
                // Errors leave the capture state unchanged. The event is emitted in a new
                // coroutine on viewModelScope, so emit returns without waiting for delivery.
                owner.viewModelScope.launch {
                    owner._event.emit(
                        FaceNativeResponse(
                            null,
                            uiState.message,
                            uiState.code
                        )
                    )
                }
            }
            is FaceCaptureUIState.CaptureCompleted -> {
                // Run capture finalization sequence
                owner.runCaptureSequence(uiState.result)
                // The completed state is published only after runCaptureSequence returns.
                owner._captureUiState.value = uiState
            }
        }
    }
}
