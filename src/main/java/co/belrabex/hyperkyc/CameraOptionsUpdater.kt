/*
 * Builds a fresh set of Camera2 capture request options, has CameraProbeRunner.applyCaptureOptions
 * fill them for the owner, and applies them to the camera view's Camera2 control. When that
 * control is null, nothing is applied.
 */
package co.belrabex.hyperkyc

import androidx.camera.camera2.interop.CaptureRequestOptions
import kotlinx.coroutines.CoroutineScope

internal class CameraOptionsUpdater(
    private val owner: CameraProbeRunner,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val builder: CaptureRequestOptions.Builder = CaptureRequestOptions.Builder()

        CameraProbeRunner.applyCaptureOptions(owner, builder)

        val captureOptions: CaptureRequestOptions = builder.build()

        owner.cameraView.camera2Control?.setCaptureRequestOptions(captureOptions)
    }
}
