/*
 * Adapts a shared event flow into a suspend callback that signals an automatic capture trigger.
 */
package co.belrabex.hyperkyc.ui.face

import kotlinx.coroutines.flow.MutableSharedFlow

internal class AutoTriggerEmitter(private val triggerFlow: MutableSharedFlow<FaceFlowEvent>) {
    suspend fun emit() {
        triggerFlow.emit(FaceFlowEvent.CaptureAutoTriggered)
    }
}
