/*
 * Enumerates the face capture screen's states, from idle through detecting, auto or manual capture
 * and completion, plus timeout and error. As a sealed interface, it lets a when expression over it
 * be checked for exhaustiveness.
 */
package co.belrabex.hyperkyc.ui.face.models

import co.belrabex.hyperkyc.CameraErrorCode
import co.belrabex.hyperkyc.FaceCaptureResult
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState

internal sealed interface FaceCaptureUIState {

    object Completed : FaceCaptureUIState

    /** Capture finished with the given [FaceCaptureResult]. */
    data class CaptureCompleted(val result: FaceCaptureResult) : FaceCaptureUIState

    object Idle : FaceCaptureUIState

    object TimedOut : FaceCaptureUIState

    /**
     * Pairs the detector's latest state with optional status text, which is empty by default.
     */
    data class Detecting(
        val detectionState: FaceDetectState,
        val statusText: String = ""
    ) : FaceCaptureUIState

    object AutoCapture : FaceCaptureUIState

    object Capturing : FaceCaptureUIState

    data class Error(
        val code: Int,
        val type: CameraErrorCode,
        val message: String,
        val cause: Throwable? = null
    ) : FaceCaptureUIState
}
