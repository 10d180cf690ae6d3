package co.belrabex.hyperkyc

import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.ImageAnalysis
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sets the session capture callback of the camera holder on an image analysis builder.
 */
internal class CaptureSessionConfigurator(
    private val owner: CameraProbeRunner,
    private val boost: AtomicBoolean,
    private val enableExposureBoost: Boolean,
) : (ImageAnalysis.Builder) -> Unit {
    override fun invoke(builder: ImageAnalysis.Builder) {
        // The extender writes the callback into the builder's Camera2 options, so this must run
        // before the builder is built.
        Camera2Interop.Extender(builder).setSessionCaptureCallback(
            CameraProbeRunner.createFlagCallback(owner, boost, enableExposureBoost)
        )
    }
}
