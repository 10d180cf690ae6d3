/*
 * Supplies the resolved face capture alert text, or null when it is missing, not a string, or
 * blank.
 */
package co.belrabex.hyperkyc.ui.face

internal class FaceAlertTextProvider(private val viewModel: FaceCaptureViewModel) : () -> String? {
    override fun invoke() = (viewModel.textResolver.value.values?.get("faceCapture_alertText") as? String)
        ?.takeIf { it.isNotBlank() }
}
