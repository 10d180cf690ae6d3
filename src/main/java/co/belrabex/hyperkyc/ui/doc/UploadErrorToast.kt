/*
 * Shows the configured upload read-file error text as a long toast; requireContext throws if the
 * fragment is not attached.
 */
package co.belrabex.hyperkyc.ui.doc

import android.widget.Toast

import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys

internal class UploadErrorToast(private val docFragment: DocFragment) {

    fun show() {
        val errorMessage = docFragment.docViewModel.value.textResolver.getConfigValue(
            DocTextConfigKeys.UPLOAD_READ_FILE_ERROR
        )
        Toast.makeText(docFragment.requireContext(), errorMessage, Toast.LENGTH_LONG).show()
    }
}
