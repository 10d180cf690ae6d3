package co.belrabex.hyperkyc.ui.doc

/**
 * Helper function to capture with the camera controller, if any, and then clear it
 */
internal suspend fun stopCamera(viewModel: DocVM) {
    viewModel.cameraController?.releaseCamera()
    // Capture must run before this line, or the null reference would skip it.
    viewModel.cameraController = null
}
