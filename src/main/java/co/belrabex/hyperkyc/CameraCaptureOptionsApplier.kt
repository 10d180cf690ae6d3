/*
 * Suspend action that rebuilds the probe runner's capture request options through
 * resetCaptureOptions and applies them to the camera; when camera2Control is null, nothing is
 * applied.
 */
package co.belrabex.hyperkyc

import androidx.camera.camera2.interop.CaptureRequestOptions
import kotlinx.coroutines.CoroutineScope

internal class CameraCaptureOptionsApplier(private val owner: CameraProbeRunner) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
        val builder = CaptureRequestOptions.Builder()
        CameraProbeRunner.resetCaptureOptions(owner, builder)

        val options = builder.build()
        owner.cameraView.camera2Control?.setCaptureRequestOptions(options)
    } }
