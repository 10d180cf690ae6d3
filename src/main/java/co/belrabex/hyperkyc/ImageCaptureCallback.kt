/*
 * Resumes a suspended coroutine from a CameraX save callback. A failed save resumes it with the
 * capture exception, and a successful one resumes it with the bytes the supplied stream holds at
 * that moment.
 */
package co.belrabex.hyperkyc

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class ImageCaptureCallback(
    private val continuation: CancellableContinuation<ByteArray>,
    private val stream: ByteArrayOutputStream,
) : ImageCapture.OnImageSavedCallback {
    override fun onError(exc: ImageCaptureException) {
        continuation.resumeWithException(exc)
    }

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        continuation.resume(stream.toByteArray())
    }
}
