/*
 * One-off user and permission actions sent to document capture handling.
 */
package co.belrabex.hyperkyc.ui.doc.models

/**
 * Every subtype is a data-free singleton object, so handlers match on identity alone.
 */
internal sealed class DocEvent {
    object PermissionGranted : DocEvent()
    object PermissionDenied : DocEvent()
    object InstructionsRequested : DocEvent()
    object InstructionsCompleted : DocEvent()
    object RetryCapture : DocEvent()
    object ImageSubmitted : DocEvent()
    object UserCancelled : DocEvent()
    object NavigateBack : DocEvent()
    object UploadDocumentTriggered : DocEvent()
    object ManualCaptureTriggered : DocEvent()
}
