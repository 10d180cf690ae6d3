/*
 * Attaches a session capture callback to an ImageAnalysis builder through Camera2Interop. The
 * callback comes from CameraProbeRunner.createTimeoutCallback, built from the owner, the shared
 * pending flag and the session id. As a one-argument function, it fits where a builder lambda is
 * expected.
 */
package co.belrabex.hyperkyc

import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.ImageAnalysis
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Lambda

internal class CameraSessionConfigurer(
    val owner: CameraProbeRunner,
    val pending: AtomicBoolean,
    val sessionId: Int
) : Lambda<Unit>(
    1
), Function1<ImageAnalysis.Builder, Unit> {
    override operator fun invoke(builder: ImageAnalysis.Builder) {
        Camera2Interop.Extender(builder)
                .setSessionCaptureCallback(
                    CameraProbeRunner.createTimeoutCallback(
                        owner,
                        pending,
                        sessionId
                    )
                )
    }
}
