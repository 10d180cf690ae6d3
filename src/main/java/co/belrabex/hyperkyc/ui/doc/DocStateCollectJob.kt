package co.belrabex.hyperkyc.ui.doc

internal class DocStateCollectJob(private val viewModel: DocFragment) {

    suspend fun run() {
        // This suspends until the flow completes or the calling coroutine is cancelled.
        viewModel.getDocViewModel().eventFlow.collect(DocStateCollector(viewModel))
    }
}
