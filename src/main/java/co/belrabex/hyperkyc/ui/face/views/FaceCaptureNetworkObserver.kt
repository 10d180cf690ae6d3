/*
 * Suspends while collecting the view model's pendingResult into a FaceCaptureNetworkCollector tied
 * to this scope.
 */
package co.belrabex.hyperkyc.ui.face.views

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.observeNetworkState(host: FaceCaptureView) {
    host.viewModel.pendingResult.collect(FaceCaptureNetworkCollector(this, host))
}
