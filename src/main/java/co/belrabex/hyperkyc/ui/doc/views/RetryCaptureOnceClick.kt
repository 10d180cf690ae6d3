package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.ui.doc.models.DocEvent

internal class RetryCaptureOnceClick(private val state: DocReviewView) : (View) -> Unit {
    override fun invoke(view: View) {
        // The flag is set and the button disabled before dispatch, so repeated taps send
        // RetryCapture only once.
        if (!state.hasLoaded) {
            state.hasLoaded = true
            view.isEnabled = false
            state.viewModel.handleEvent(DocEvent.RetryCapture)
        }
    }
}
