/*
 * Handles camera permission callbacks for the barcode fragment. On start it either relaunches the
 * permission request or opens the app's system settings page. On end it reports a denied
 * permission to the fragment's view model.
 */
package co.belrabex.hyperkyc

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import co.belrabex.hyperkyc.ui.barcode.BarcodeFragment
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeEvent

class BarcodeCameraPermissionHandler(
    private val fragment: BarcodeFragment
) : CaptureListener {
    override fun onCaptureStart() {
        // The system prompt is relaunched only when a rationale is due; otherwise, for example
        // after a permanent denial, the app's details page in Settings is opened instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                fragment.requireActivity(),
                Manifest.permission.CAMERA
            )
        ) {
            fragment.permissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            val uri =
                Uri.parse("package:${fragment.requireContext().packageName}")
            val intent =
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            fragment.settingsLauncher.launch(intent)
        }
    }

    /**
     * Throws ClassCastException if the fragment's viewModel is not a BarcodeViewModel.
     */
    override fun onCaptureEnd() {
        (fragment.viewModel as BarcodeViewModel).onEvent(BarcodeEvent.PermissionDenied)
    }
}
