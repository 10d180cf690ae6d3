/*
 * Sets the view model's pending error to the network loading state.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.ui.models.NetworkUIState

internal class NetworkLoadingSetter(private val vm: DocVM) {
    fun set() {
        vm._pendingError.value = NetworkUIState.Loading
    }
}
