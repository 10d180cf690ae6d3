/*
 * Builds a suspend block that detaches the camera's analysis use case from the provider and, if
 * asked, its preview as well.
 */
package co.belrabex.hyperkyc

import androidx.camera.lifecycle.ProcessCameraProvider
import kotlinx.coroutines.CoroutineScope

internal fun unbindCameraUseCases(
    cameraController: CameraProbeRunner,
    unbindPreview: Boolean,
    cameraProvider: ProcessCameraProvider
): suspend CoroutineScope.() -> Unit = {
    val updates = cameraController.cameraView.imageAnalyzer
    if (updates != null) {
        cameraProvider.unbind(updates)
    }
    if (unbindPreview) {
        val preview = cameraController.cameraView.preview
        if (preview != null) {
            cameraProvider.unbind(preview)
        }
    }
}
