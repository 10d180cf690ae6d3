/*
 * Lists the user and flow actions of the face journey as singleton objects. This lets them compare
 * by identity and lets a when expression match them exhaustively, since the class is sealed.
 */
package co.belrabex.hyperkyc.ui.face.models

internal sealed class FaceEvent {

    object ConsentAccepted : FaceEvent()

    object ConsentDeclined : FaceEvent()

    object InstructionsCompleted : FaceEvent()

    object PermissionGranted : FaceEvent()

    object PermissionDenied : FaceEvent()

    object RetryCapture : FaceEvent()

    object TimeoutAcknowledged : FaceEvent()

    object ManualCaptureTriggered : FaceEvent()

    object ImageSubmitted : FaceEvent()

    object UserCancelled : FaceEvent()

    object NavigateBack : FaceEvent()
}
