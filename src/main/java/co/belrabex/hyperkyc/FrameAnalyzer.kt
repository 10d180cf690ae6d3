/*
 * Camera analyzer that captures a single frame for a suspended caller. While active is set, the
 * first frame is stored in frameHolder, the analyzer is removed so no more frames arrive, and the
 * waiting continuation is resumed. The caller then owns the stored ImageProxy and must close it.
 */
package co.belrabex.hyperkyc

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class FrameAnalyzer(
    val active: AtomicBoolean,
    val frameHolder: Ref.ObjectRef<ImageProxy?>,
    val analysis: ImageAnalysis,
    val continuation: CancellableContinuation<Unit>
) : ImageAnalysis.Analyzer {
    override fun analyze(imageProxy: ImageProxy) {
        // When inactive, each frame is closed right away so the camera pipeline can keep
        // delivering images.
        if (!active.get()) {
            imageProxy.close()
            return
        }
        frameHolder.element = imageProxy
        analysis.clearAnalyzer()
        // The isActive check avoids resuming a continuation that is already cancelled or
        // completed.
        if (continuation.isActive) {
            continuation.resume(Unit)
        }
    }
}
