/*
 * Handles a denied permission through capture callbacks: starting a capture either opens this
 * app's settings page or relaunches the host's permission request, and ending one completes the
 * host's permission flow with false.
 */
package co.belrabex.hyperkyc

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat

class PermissionDenialAction(
    private val host: NativePermissionBridge,
    private val permission: String
) : CaptureListener {
    override fun onCaptureStart() {
        // Without a rationale the system dialog can no longer be shown, so open the app settings instead
        if (!ActivityCompat.shouldShowRequestPermissionRationale(host.activity, permission)) {
            // The package: URI selects this app's details screen in the system settings.
            host.activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${host.activity.applicationContext.packageName}")
                )
            )
        } else {
            host.permissionLauncher.launch(host.permission)
        }
    }

    override fun onCaptureEnd() {
        host.completePermission("", false)
    }
}
