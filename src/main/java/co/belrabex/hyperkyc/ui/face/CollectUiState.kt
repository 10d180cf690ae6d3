/*
 * Forwards every UI state the camera controller emits to a UiStateCollector for the given view
 * model.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.ui.face.controllers.FaceCameraController

internal suspend fun FaceCameraController.collectUiState(
    viewModel: FaceCaptureViewModel
) {
    uiState.collect(UiStateCollector(viewModel))
}
