/*
 * Click callback that ignores the clicked view and sends InstructionsCompleted to the host
 * screen's view model.
 */
package co.belrabex.hyperkyc

import android.view.View
import co.belrabex.hyperkyc.ui.doc.models.DocEvent

internal class InstructionsClickListener(
    private val host: DocInstructionsScreen
) : (View) -> Unit {

    override fun invoke(view: View) {
        host.viewModel.handleEvent(DocEvent.InstructionsCompleted)
    }
}
