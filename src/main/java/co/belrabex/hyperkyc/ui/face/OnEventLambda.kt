package co.belrabex.hyperkyc.ui.face

// Suspends on the camera controller's engine when a controller is attached
internal class OnEventLambda(
    private val viewModel: FaceCaptureViewModel,
) {
    /**
     * With no controller or engine attached, returns at once without waiting.
     */
    suspend operator fun invoke() {
        viewModel.cameraController?.engine?.captureImage()
    }
}
