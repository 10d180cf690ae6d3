/*
 * Runs the capture state handler over the controller's UI state flow, skipping null states;
 * observe suspends until the flow completes or its coroutine is cancelled.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.ui.doc.controllers.DocCameraController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

internal class DocCaptureStateObserver(
    private val controller: DocCameraController, private val vm: DocVM
) {
    suspend fun observe(scope: CoroutineScope) {
        controller.uiStateFlow.filterNotNull()
            .collect(DocCaptureStateHandler(vm, scope))
    }
}
