package co.belrabex.hyperkyc

import android.view.View
import co.belrabex.hyperkyc.ui.doc.models.DocEvent

// Sends the upload event to the screen's view model
internal fun View.onUploadClick(fragment: DocInstructionsScreen) {
    (fragment as BaseDocBindingFragment<*>).viewModel.handleEvent(DocEvent.UploadDocumentTriggered)
}
