package co.belrabex.hyperkyc.ui.doc

class DocStateCollectJob(private val viewModel: DocFragment) {

    suspend fun run() {
        // This suspends until the flow completes or the calling coroutine is cancelled.
        DocFragment.getDocViewModel(viewModel).eventFlow.collect(DocStateCollector(viewModel))
    }
}
