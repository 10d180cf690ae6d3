/*
 * Returns the Camera2 interop info and control of the owner's camera view as one pair, and either
 * half may be null.
 */
package co.belrabex.hyperkyc

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo

internal class Camera2InfoLoader(
    private val owner: CameraProbeRunner,
) {
    fun load(): Pair<Camera2CameraInfo?, Camera2CameraControl?> {
        val cameraView = owner.cameraView
        return cameraView.camera2Info to cameraView.camera2Control
    }
}
