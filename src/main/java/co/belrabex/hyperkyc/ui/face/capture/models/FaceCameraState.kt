/*
 * Lists the states a face camera can report, from live detection through capture and processing to
 * completion, closing, timeouts or an error. Being sealed, a when expression over it must cover
 * every case.
 */
package co.belrabex.hyperkyc.ui.face.capture.models

import co.belrabex.hyperkyc.CameraErrorCode
import co.belrabex.hyperkyc.FaceCaptureResult
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState

internal sealed interface FaceCameraState {
    data class Detecting(val state: FaceDetectState) : FaceCameraState
    object AutoCaptureTriggered : FaceCameraState
    object CapturingImage : FaceCameraState
    object ProcessingCapture : FaceCameraState
    object Closed : FaceCameraState
    /**
     * cause defaults to null, so an error can carry only a code, type and message.
     */
    data class Error(
        val errorCode: Int,
        val type: CameraErrorCode,
        val message: String,
        val cause: Throwable? = null
    ) : FaceCameraState
    object FaceDetectorTimedOut : FaceCameraState
    object CaptureTimedOut : FaceCameraState
    data class CaptureCompleted(val result: FaceCaptureResult) : FaceCameraState
}
