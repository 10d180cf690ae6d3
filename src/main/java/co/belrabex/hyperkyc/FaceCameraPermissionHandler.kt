/*
 * Handles the outcome of the camera permission request for FaceFragment. When the platform says no
 * rationale should be shown, onCaptureStart sends the user to this app's details page in system
 * settings through activityResultLauncher; otherwise it asks for CAMERA again through
 * permissionLauncher.
 */
package co.belrabex.hyperkyc

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import co.belrabex.hyperkyc.ui.face.FaceFragment
import co.belrabex.hyperkyc.ui.face.models.FaceEvent

internal class FaceCameraPermissionHandler(
    private val fragment: FaceFragment
) : CaptureListener {
    override fun onCaptureStart() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                fragment.requireActivity(),
                Manifest.permission.CAMERA
            )
        ) {
            val uri = Uri.parse("package:" + fragment.requireContext().packageName)
            val action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val intent = Intent(action, uri)
            fragment.activityResultLauncher.launch(intent)
        } else {
            fragment.permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Reports PermissionDenied to the face view model, which decides the next step.
     */
    override fun onCaptureEnd() {
        fragment.faceViewModel.value.handleEvent(FaceEvent.PermissionDenied)
    }

}
