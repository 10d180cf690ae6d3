/*
 * Wraps an optional FrameRecorder. emitFrame throttles camera bitmaps, copies them and records
 * each copy in the recorder's scope. nextFrame suspends until reportDispatch resumes it with the
 * extractor result. With no recorder, emitFrame ignores frames and nextFrame returns an empty
 * result at once.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FaceMediaExtractorWrapper(
  val extractor: FrameRecorder?,
) {
  companion object {
    val Empty: FaceMediaExtractorWrapper = FaceMediaExtractorWrapper(extractor = null)
  }

  fun emitFrame(frame: CameraFrame) {
    // The bitmap check runs before the null-recorder return, so a frame with no bitmap throws even
    // for Empty.
    val bitmap = checkNotNull(frame.bitmap) { "FaceMediaExtractor requires bitmap (emitBitmap must be true)" }
    val ext = extractor ?: return
    val rotation = frame.rotation
    // At most one frame every 125 ms is handed to the recorder
    val now = System.currentTimeMillis()
    // Example: frames at 0, 100 and 130 ms. The first and third are recorded; the second is
    // skipped.
    if (now - ext.lastFrameTimeMs >= 125L) {
      // A mutable copy is recorded, so the caller's bitmap is not touched later. A null config
      // skips the frame but still advances the timestamp.
      val copy = bitmap.config?.let { bitmap.copy(it, true) }
      if (copy != null) {
        ext.scope.launch(Dispatchers.Default) {
          ext.recordFrame(copy, rotation)
        }
      }
      ext.lastFrameTimeMs = now
    }
  }

  suspend fun nextFrame(): FrameExtractorResult {
    val ext = extractor
    if (ext == null) {
      // The result has no zip and all-zero or null metrics.
      return FrameExtractorResult(zipFile = null, metrics = FrameExtractorMetrics(0, 0, 0, null, null, null, 0))
    }
    return suspendCancellableCoroutine { cont ->
      cont.invokeOnCancellation { }
      ext.scope.launch { reportDispatch(ext, this, ResumeContinuationAction(cont)) }
    }
  }
}
