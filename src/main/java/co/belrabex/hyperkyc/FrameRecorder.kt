/*
 * Keeps a rolling set of saved preview-frame files under filesDir/hv/frames and packs them into
 * one encrypted zip under hv when a session ends. The constructor creates and empties the frames
 * folder and opens a FileZipper whose file name is stamped with the current time in milliseconds.
 * recordFrame hands this recorder and its coroutine scope to BitmapFrameSaver, so the internal
 * fields (pendingFiles, archive, the last* metadata) are state that the saver can reach.
 * finishRecording reads pendingFiles on a background thread and reports one zip file or null.
 * reset starts a fresh session, and release cancels the scope before it closes the archive and
 * deletes the frames.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import android.graphics.Matrix
import co.belrabex.hyperlogger.HyperLogger
import java.io.File
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class FrameRecorder(internal val config: FrameExtractorConfig) {
    /**
     * The archive is written in hvDir, next to framesDir and not inside it, so clearing framesDir
     * never deletes a zip.
     */
    private val hvDir = File(config.filesDir, "hv")
    internal val framesDir = File(hvDir, "frames")
    internal var archive: FileZipper? = null
    /**
     * The scope runs on Dispatchers.Default; release cancels it, and after that any launch on it
     * does not run its block.
     */
    internal val scope = CoroutineScope(Dispatchers.Default)
    /**
     * reset() does not set this back to zero, so it carries over from one session to the next.
     */
    internal var lastFrameTimeMs = 0L
    
    // Frame metadata
    private var frameCount = 0L
    internal var lastWidth: Int? = null
    internal var lastHeight: Int? = null
    internal var lastRotation: Int? = null
    internal var lastTimestamp: Long? = null
    
    // Deque of saved frame paths, oldest first
    internal val pendingFiles = ArrayDeque<String>(config.numberOfFrames)

    init {
        HyperLogger.d("ceb2deb9c133f3316531b727783ba3a505ccdbb1a9ab9371a5c6170e231471d3")
        // On any failure the error is logged and archive stays null, so finishRecording later
        // reports null.
        try {
            ensureDir(framesDir)
            clearDirectory(framesDir)
            archive = FileZipper(File(hvDir, "${System.currentTimeMillis()}_frames.zip"))
        } catch (e: Throwable) {
            HyperLogger.getInstance().log(HyperLogger.Level.ERROR, "447e5b2c5dcb76b9a7d03b272c749f9e0d4d3f768ae68b0b4644bf3cc1ab0b67" + (e.localizedMessage?.let { "\n$it" } ?: ""))
        }
    }

    /** Keeps one sampled preview frame (upright, 480x640 JPEG) for the frames archive. */
    suspend fun recordFrame(bitmap: Bitmap, rotation: Int) = BitmapFrameSaver(this, bitmap, rotation).save(scope)

    /**
     * Reset the recorder state and start a new session
     */
    fun reset() {
        HyperLogger.d("01816094abb01aec5b7cb3b85958a14c968a6adeec5f346f28d720add2cd9414")
        // All steps share one try, so if close() throws, the files, the folder and the metadata
        // are left as they were.
        try {
            // Close current archive
            archive?.close()
            
            // Clean up all pending files
            clearPendingFiles()
            
            // Clear frames directory
            clearDirectory(framesDir)
            
            // Create new archive for this session
            archive = FileZipper(File(hvDir, "${System.currentTimeMillis()}_frames.zip"))
            
            // Reset frame counter and metadata
            frameCount = 0L
            lastWidth = null
            lastHeight = null
            lastRotation = null
            lastTimestamp = null
        } catch (e: Throwable) {
            HyperLogger.getInstance().log(HyperLogger.Level.ERROR, "e774221f50d7b7c6d2c21659559a9e5454f804ec94b32f581a8bdbfa53102ef9" + (e.localizedMessage?.let { "\n$it" } ?: ""))
        }
    }

    /**
     * Release all resources and cancel background operations.
     */
    fun release() {
        HyperLogger.d("6715210927cbaa67c20ecf1d794c8ff948e757f3b93b80e497aa7b3e7fa02a93")
        // The scope is cancelled first, so a finishRecording call made after release never starts.
        scope.cancel()
        try {
            archive?.close()
            clearPendingFiles()
        } catch (e: Throwable) {
            HyperLogger.getInstance().log(HyperLogger.Level.ERROR, "99e23730ed6ac4a835c147a55adf841e6bb9b1d6e8f9bb578790f2bf8b806e5e" + (e.localizedMessage?.let { "\n$it" } ?: ""))
        }
    }

    /**
     * Finish recording in the background and report the result to [onFinish].
     */
    fun finishRecording(onFinish: (List<File>?) -> Unit) {
        HyperLogger.d("b5cc12c4a71eddd44560fccb3dd4499acb190cf55669af9b18ad2b398673e5f6")
        // onFinish is called on a Default-dispatcher thread, not on the caller's thread.
        scope.launch {
            try {
                // Paths whose files are gone are dropped without notice, and the oldest-first
                // order is kept.
                val frames = pendingFiles.mapNotNull { path ->
                    File(path).takeIf { it.exists() }
                }

                if (frames.isEmpty()) {
                    HyperLogger.getInstance().log(HyperLogger.Level.ERROR, "No frames available to zip")
                    onFinish.invoke(null)
                    return@launch
                }

                HyperLogger.d("[DIAG-9] framesList count = ${frames.size}")

                // This is integer division: three files of 600 bytes give 1800 / 1024 = 1 KB.
                val totalSizeKb = frames.sumOf { it.length() } / 1024
                // A null archive, for example after a failed init, also lands in the null branch
                // below.
                val framesZip = archive?.zipEncryptedOnDisk(frames, true, hvDir)

                if (framesZip == null) {
                    HyperLogger.getInstance().log(HyperLogger.Level.ERROR, "framesZip is null (withEncryption=true)")
                    onFinish.invoke(null)
                    return@launch
                }

                // Whole megabytes only, so any zip under 1,048,576 bytes is logged as 0 MB.
                HyperLogger.d("onFinish framesZip size = ${framesZip.length() / 1_048_576} MB, framesSize=${totalSizeKb}KB, numberOfFrames=${config.numberOfFrames}")

                val zippedFiles = mutableListOf<File>()
                zippedFiles.add(framesZip)

                onFinish.invoke(zippedFiles)

            } catch (e: Throwable) {
                // Every Throwable, cancellation included, ends as a null result, so the caller
                // always gets exactly one callback.
                val msg = "Failed to create frames zip: ${e.localizedMessage}"
                HyperLogger.getInstance().log(HyperLogger.Level.ERROR, msg)
                onFinish.invoke(null)
            }
        }
    }

    /** Remove all pending frame files. */
    internal fun clearPendingFiles() {
        // The result of delete() is ignored, and the paths are cleared even when a delete fails.
        pendingFiles.forEach { path ->
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }
        pendingFiles.clear()
    }

    /** Rotate a bitmap by the given degrees. */
    internal fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        // The output size is the rotated bounds: with 90 degrees a 640x480 source becomes 480x640.
        // true turns on bilinear filtering.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /** Add every pending frame to the archive and return how many were processed. */
    internal fun saveAllFrames(): Int {
        // It works on a clone, so pendingFiles is not drained. Entries are named frame_0.jpg,
        // frame_1.jpg and so on, oldest first.
        val frames = pendingFiles.clone()
        var index = 0
        while (frames.isNotEmpty()) {
            val path = frames.removeFirst()
            try {
                archive?.addFileToZip(path, "frame_$index.jpg")
            } catch (e: Throwable) {
                HyperLogger.getInstance().log(HyperLogger.Level.ERROR, "c0b63765fbc73c0fd22092b2b2bd573f509a59849526b86edf53a989caea9a86$index" + (e.localizedMessage?.let { "\n$it" } ?: ""))
            }
            // Failed adds are still counted, so the return value equals the number of pending
            // paths, even when archive is null.
            index++
        }
        return index
    }

    private fun ensureDir(dir: File) {
        HyperLogger.d("dd77a31b672deea5fb9392869ba4d0e847cad7753e327ffa26c97bf1c105a9c7${dir.absolutePath}")
        // The result of mkdirs() is ignored. A failure here shows up later, when files are
        // written.
        if (!dir.exists()) dir.mkdirs()
    }

    /**
     * Delete all files in the given directory (but keep directory itself).
     */
    private fun clearDirectory(dir: File) {
        if (dir.exists() && dir.isDirectory) {
            // listFiles() returns null on an I/O error, and delete() removes only plain files and
            // empty subfolders.
            dir.listFiles()?.forEach { it.delete() }
        }
    }

    companion object
}
