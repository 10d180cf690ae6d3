/*
 * Models each step of a document capture flow as one sealed state: initializing, instructions,
 * permission request, picker launch, camera capture, review, retake, and a final success or
 * failure. Each state carries only the text and image data its step needs. The shared members tell
 * a holder whether the step draws a screen and give it an id.
 */
package co.belrabex.hyperkyc.ui.doc.models

import co.belrabex.hyperkyc.CameraResult
import co.belrabex.hyperkyc.RetakeReason
import co.belrabex.hyperkyc.SdkMarker
import co.belrabex.hyperkyc.ViewStateHolder
import co.belrabex.hyperkyc.DocCaptureResult

internal sealed class DocModuleState : ViewStateHolder {
    /**
     * The id is the runtime class's simple name, such as "Review", so renaming a subclass changes
     * it.
     */
    override val stateId: String
        get() = javaClass.simpleName

    /**
     * This `when` is used as an expression, so a new subclass won't compile until it is placed in
     * one branch.
     */
    override fun hasView() = when (this) {
        is Instructions, is Capture, is Review, is Retake -> true
        Initializing, is Successful, is Failed,
        LaunchDocumentPicker, is RequestPermission -> false
    }

    /**
     * How the current Review/Retake photo was provided.
     *
     * - [CAPTURE]: taken with the camera.
     * - [UPLOAD]: chosen by the user from existing files.
     */
    internal enum class DocSource { CAPTURE, UPLOAD }

    object Initializing : DocModuleState()
    data class Instructions(
        val title: String,
        val subtitle: String,
        val buttonText: String,
        val uploadButtonText: String = "",
    ) : DocModuleState()

    /** Request a permission; [nonce] keeps repeated requests distinct from each other. */
    data class RequestPermission(val nonce: Int = 0) : DocModuleState()

    /** Launch the document picker. */
    object LaunchDocumentPicker : DocModuleState()
    data class Capture(
        val title: String,
        val desc: String,
        val hintText: String,
        val loaderTitle: String,
        val loaderDesc: String,
    ) : DocModuleState()

    data class Review(
        val title: String,
        val description: String,
        val submitButtonText: String,
        val retakeButtonText: String,
        val imagePath: String,
        val source: DocSource = DocSource.CAPTURE,
    ) : DocModuleState()

    /**
     * Callers that leave out errorMessages must pass attemptNumber by name, since it has no
     * default.
     */
    data class Retake(
        val title: String,
        val retakeButtonText: String,
        val reason: RetakeReason,
        val imagePath: String,
        val errorMessages: List<String> = emptyList(),
        val attemptNumber: Int,
        val source: DocSource = DocSource.CAPTURE,
    ) : DocModuleState()

    /**
     * Successful and Failed are the only states that also implement SdkMarker.
     */
    data class Successful(val result: DocCaptureResult) : DocModuleState(), SdkMarker

    data class Failed(val error: CameraResult) : DocModuleState(), SdkMarker
}
