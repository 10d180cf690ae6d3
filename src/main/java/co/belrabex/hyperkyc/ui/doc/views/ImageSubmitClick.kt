/*
 * Sends ImageSubmitted only while the shared DocReviewView's hasLoaded is false, setting it and
 * disabling the clicked view first.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.ui.doc.models.DocEvent

internal class ImageSubmitClick(private val state: DocReviewView) : (View) -> Unit {
    override fun invoke(view: View) {
        if (!state.hasLoaded) {
            state.hasLoaded = true
            view.isEnabled = false
            state.viewModel.handleEvent(DocEvent.ImageSubmitted)
        }
    }
}
