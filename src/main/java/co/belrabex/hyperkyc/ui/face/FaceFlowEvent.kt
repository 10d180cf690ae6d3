/*
 * Closed set of face-flow events, so a `when` over them is exhaustive: an auto-triggered capture
 * or a camera error.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.CameraErrorCode

sealed interface FaceFlowEvent {
    object CaptureAutoTriggered : FaceFlowEvent
    /**
     * The cause defaults to null when no exception is attached.
     */
    data class Error(
        val type: CameraErrorCode,
        val message: String,
        val cause: Throwable? = null
    ) : FaceFlowEvent
}
