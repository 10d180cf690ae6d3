/*
 * Collects the view model's event flow and passes every event to a response collector tied to the
 * fragment.
 */
package co.belrabex.hyperkyc.ui.face

import kotlinx.coroutines.CoroutineScope

internal class SharedFlowCollector(private val fragment: FaceFragment) {
    suspend fun collectEvents(scope: CoroutineScope) {
        fragment.faceViewModel.value.events.collect(FaceResponseCollector(scope, fragment))
    }
}
