/*
 * Handles the outcome of an NFC permission request for the reader fragment. On start it opens the
 * NFC settings or shows a rationale; on end it fails the fragment with a permission-denied error.
 */
package co.belrabex.hyperkyc

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.core.app.ActivityCompat
import co.belrabex.hyperkyc.ui.nfc.WebCoreNFCReaderFragment

class NfcPermissionCallback(val fragment: WebCoreNFCReaderFragment) : CaptureListener {
    override fun onCaptureStart() {
        fragment.isPermissionRequestPending = false
        // The pending flag is cleared even when the fragment cannot navigate yet, and in that case
        // nothing is shown.
        if (!fragment.isReadyForNavigation) return
        if (!ActivityCompat.shouldShowRequestPermissionRationale(fragment.requireActivity(), Manifest.permission.NFC)) {
            fragment.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        } else {
            WebCoreNFCReaderFragment.showPermissionRationale(fragment)
        }
    }

    override fun onCaptureEnd() {
        fragment.isPermissionRequestPending = false
        fragment.resultStatus = "error"
        fragment.errorMessage = fragment.getString(R.string.hk_error_nfc_permission_denied)
        fragment.errorCode = 106
        fragment.finishWithResult(null)
    }
}
