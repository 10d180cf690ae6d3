package co.belrabex.hyperkyc.ui.doc.capture.models

/**
 * Document detection state.
 */
internal sealed class DocDetectState {

    /** Initial placeholder state. */
    object Stub : DocDetectState()

    /** Document detected. */
    object CardDetected : DocDetectState()

    /** Document ready for capture. */
    object Ready : DocDetectState()

    /** No document detected. */
    object CardNotDetected : DocDetectState()

    /** Hint: user should move closer. */
    object MoveCloser : DocDetectState()

    /** Hint: user should move away from the camera. */
    object MoveAwayFromCamera : DocDetectState()

    /** Hint: user should move the document away from the edge. */
    object MoveAwayFromEdge : DocDetectState()
}
