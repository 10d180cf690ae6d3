/*
 * Forwards each DocumentNativeResponse emitted on the flow to the owning DocFragment's
 * finishWithResponse, one call per value.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.webCore.models.DocumentNativeResponse
import kotlinx.coroutines.flow.FlowCollector

internal class DocStateCollector(private val owner: DocFragment) : FlowCollector<DocumentNativeResponse> {

    override suspend fun emit(value: DocumentNativeResponse) {
        owner.finishWithResponse(value)
    }
}
