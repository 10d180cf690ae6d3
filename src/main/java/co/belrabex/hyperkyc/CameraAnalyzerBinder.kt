/*
 * Installs a frame analyzer on the ImageAnalysis use case, then binds the camera on the main
 * thread, and suspends the caller until something resumes the shared continuation. FrameAnalyzer
 * and CameraBindRunnable both receive that same continuation. The analyzer also gets the shared
 * resumed flag and the result reference.
 */
package co.belrabex.hyperkyc

import android.view.View
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class CameraAnalyzerBinder(
    private val imageAnalysis: ImageAnalysis,
    private val detectorHolder: CameraProbeRunner,
    private val resumed: AtomicBoolean,
    private val resultRef: Ref.ObjectRef<ImageProxy?>,
    private val cameraProvider: ProcessCameraProvider,
    private val cameraName: String,
) {
    suspend fun bind(scope: CoroutineScope) {
        suspendCancellableCoroutine<Unit> { continuation ->
            imageAnalysis.setAnalyzer(
                detectorHolder.cameraView.analysisExecutor,
                FrameAnalyzer(resumed, resultRef, imageAnalysis, continuation),
            )

            // The camera view is cast to View only to reach its context, whose main executor runs
            // the bind.
            val mainExecutor = ContextCompat.getMainExecutor((detectorHolder.cameraView as View).context)
            val cameraBindRunnable =
                CameraBindRunnable(
                    scope,
                    cameraProvider,
                    detectorHolder,
                    imageAnalysis,
                    cameraName,
                    continuation,
                )
            // The analyzer is set before the bind is posted, so the analyzer is already in place
            // once binding begins.
            mainExecutor.execute(cameraBindRunnable)
        }
    }
}
