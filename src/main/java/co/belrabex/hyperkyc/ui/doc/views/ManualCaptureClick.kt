/*
 * Click handler that sends a manual-capture event to the capture view's view model and ignores the
 * clicked view.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.ui.doc.models.DocEvent

internal class ManualCaptureClick(private val owner: DocCaptureView) : (View) -> Unit {
    override fun invoke(view: View) {
        owner.viewModel.handleEvent(DocEvent.ManualCaptureTriggered)
    }
}
