package co.belrabex.hyperkyc.ui.doc

/**
 * Helper function to capture with the camera controller, if any, and navigate back
 */
internal suspend fun releaseDocument(viewModel: DocVM) {
    viewModel.cameraController?.releaseCamera()
    // Navigates back even without a controller; unlike stopCamera, the controller is kept.
    viewModel.navigator.value.navigateBack()
}
