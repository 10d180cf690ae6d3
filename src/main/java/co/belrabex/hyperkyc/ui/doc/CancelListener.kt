package co.belrabex.hyperkyc.ui.doc

import android.view.View

import co.belrabex.hyperkyc.ui.doc.models.DocEvent

/** Top-bar cancel: sends [DocEvent.UserCancelled] to the view model. */
internal class CancelListener(
    private val fragment: DocFragment,
) : (View) -> Unit {
    /**
     * Unlike back, the view stays enabled, so every tap sends another UserCancelled.
     */
    override fun invoke(it: View) { fragment.docViewModel.value.handleEvent(DocEvent.UserCancelled) }
}
