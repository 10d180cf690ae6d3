/*
 * Runs the camera-permission flow for a DocFragment. On capture start it either opens the app's
 * system settings page or asks for the camera permission; on capture end it reports a denial to
 * the fragment's view model.
 */
package co.belrabex.hyperkyc

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import co.belrabex.hyperkyc.ui.doc.DocFragment
import co.belrabex.hyperkyc.ui.doc.models.DocEvent

internal class DocCameraPermissionHandler(
    private val docFragment: DocFragment,
) : CaptureListener {

    override fun onCaptureStart() {
        // When the system says no rationale should be shown, the settings screen opens instead of
        // a new prompt. The fragment must be attached, or requireActivity throws.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                docFragment.requireActivity(),
                Manifest.permission.CAMERA
            )
        ) {
            val uri =
                Uri.parse("package:" + docFragment.requireContext().packageName)
            val settingsIntent =
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            docFragment.settingsLauncher.launch(settingsIntent)

            return
        }
        docFragment.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    override fun onCaptureEnd() {
        docFragment.getDocViewModel().handleEvent(DocEvent.PermissionDenied)
    }
}
