/*
 * Suspends while it feeds the barcode analysis state flow into BarcodeStateCollector. It returns
 * at once if the controller or flow is null.
 */
package co.belrabex.hyperkyc

internal class StateCollector(private val presenter: BarcodeViewModel) {
    suspend fun collectState() {
        val controller = presenter.cameraController ?: return
        val stateFlow = controller.analysisPipeline.stateFlow ?: return
        stateFlow.collect(BarcodeStateCollector(presenter))
    }
}
