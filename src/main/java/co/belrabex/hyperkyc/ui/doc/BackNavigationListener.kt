package co.belrabex.hyperkyc.ui.doc

import android.view.View

import co.belrabex.hyperkyc.ui.doc.models.DocEvent

/** Top-bar back: disables the clicked view and sends [DocEvent.NavigateBack] to the view model. */
internal class BackNavigationListener(
    private val fragment: DocFragment,
) : (View) -> Unit {
    /**
     * The view is disabled before the event is sent, so a second tap cannot queue another
     * NavigateBack. Nothing here enables it again.
     */
    override fun invoke(view: View) { view.isEnabled = false; fragment.docViewModel.value.handleEvent(DocEvent.NavigateBack) }
}
