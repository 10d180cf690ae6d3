package co.belrabex.hyperkyc.ui.doc

/**
 * Helper function to resume camera processing
 */
internal suspend fun resumeCamera(viewModel: DocVM) {
    // Does nothing when either the controller or its processor is null.
    viewModel.cameraController?.docProcessor?.resume()
}
