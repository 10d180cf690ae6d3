/*
 * Suspends while collecting the view model's eventFlow, handing each event to DocStateCollector.
 */
package co.belrabex.hyperkyc.ui.doc

internal class DocStateCollectJob(private val fragment: DocFragment) {

    suspend fun run() {
        fragment.getDocViewModel().eventFlow.collect(DocStateCollector(fragment))
    }
}
