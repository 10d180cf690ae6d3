/*
 * Suspends while collecting the view model's uiState into a FaceCaptureStateCollector tied to this
 * scope.
 */
package co.belrabex.hyperkyc.ui.face.views

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.observeCaptureState(host: FaceCaptureView) {
    host.viewModel.uiState.collect(FaceCaptureStateCollector(this, host))
}
