/*
 * Sealed set of singleton detection outcomes; because each variant is an object, callers can
 * compare by identity or match every case in an exhaustive when without an else branch.
 */
package co.belrabex.hyperkyc.ui.face.detector

/**
 * Represents the current state of face detection.
 */
sealed class FaceDetectState {
    object FaceDetected : FaceDetectState()
    object FaceStayStill : FaceDetectState()
    object Stub : FaceDetectState()
    object FaceNotDetected : FaceDetectState()
    object FaceNotStraight : FaceDetectState()
    object FaceTooClose : FaceDetectState()
    object FaceTooFar : FaceDetectState()
    object FaceDisabled : FaceDetectState()
    object MultipleFaces : FaceDetectState()
}
