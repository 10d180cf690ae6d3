package co.belrabex.hyperkyc

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/**
 * Writes the bitmap to file, then trims the pending-file cache once it reaches its limit.
 */
private class JpegSaveCoroutine(
    private val bitmapRef: Ref.ObjectRef<Bitmap>,
    private val file: File,
    private val cache: FrameRecorder,
) {
    fun saveJpeg() {
        // Save as JPEG at quality 70
        FileOutputStream(file).use { fos ->
            bitmapRef.element!!.compress(Bitmap.CompressFormat.JPEG, 70, fos)
            fos.flush()
        }

        // Clean up old files if we have too many pending
        if (cache.pendingFiles.size >= cache.config.numberOfFrames) {
            // Evicts the oldest path (front of the list) and deletes the file if it still exists.
            val oldestFile = cache.pendingFiles.removeFirst()
            File(oldestFile).takeIf { it.exists() }?.delete()
        }
    }
}
