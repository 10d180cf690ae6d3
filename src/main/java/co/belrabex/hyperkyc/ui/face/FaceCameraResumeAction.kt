package co.belrabex.hyperkyc.ui.face

/** Calls the camera controller, if there is one, and then clears it. */
internal class FaceCameraResumeAction(
    private val viewModel: FaceCaptureViewModel
) {
    suspend operator fun invoke() {
        viewModel.cameraController?.awaitCapture()
        // Cleared only after awaitCapture returns; if it throws, the controller stays set.
        viewModel.cameraController = null
    }
}
