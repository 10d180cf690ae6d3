package co.belrabex.hyperkyc

import android.view.View
import co.belrabex.hyperkyc.ui.doc.models.DocEvent

internal class InstructionsClickListener(
    private val host: DocInstructionsScreen
) : (View) -> Unit {

    /**
     * The host must be a DocCaptureScreen. Any other host throws ClassCastException.
     */
    override fun invoke(view: View) {
        (host as DocCaptureScreen).viewModel.onEvent(DocEvent.InstructionsCompleted)
    }
}
