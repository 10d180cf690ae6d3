/*
 * Turns one camera bitmap into a rotated, downscaled JPEG in the recorder's frames directory and
 * queues its path on the owner's pendingFiles. FrameRecorder supplies the rotation, directory and
 * shared state. Failures are logged rather than thrown, except cancellation. Every bitmap involved
 * is recycled at the end, so callers must not reuse sourceBitmap after save.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BitmapFrameSaver(
    private val owner: FrameRecorder,
    private val sourceBitmap: Bitmap,
    private val rotation: Int,
) {

    suspend fun save(scope: CoroutineScope) {
        val lineBreak = "\n"
        val separator = " - e54614d3b582111e77983c283798135057f32b941b26d3872c803dbdb2182e72 "
        val framePrefix = "frame_"
        val lineBreakSep = "\n"

        var rotated: Bitmap? = null
        val scaledRef = Ref.ObjectRef<Bitmap?>()

        // Each bitmap is recycled only if it is a distinct object from the one it came from, so a
        // shared instance is never recycled twice.
        fun recycleAll() {
            scaledRef.element?.let {
                if (it != rotated) it.recycle()
            }
            rotated?.let {
                if (it != sourceBitmap) it.recycle()
            }
            sourceBitmap.recycle()
        }

        try {
            // Size and rotation are recorded only for the first frame of a batch, while no files
            // are pending.
            if (owner.pendingFiles.isEmpty()) {
                owner.lastWidth = sourceBitmap.width
                owner.lastHeight = sourceBitmap.height
                owner.lastRotation = rotation
            }

            rotated = owner.rotateBitmap(sourceBitmap, rotation.toFloat())
            // The target is fixed at 480x640 whatever the aspect ratio, so a 1080x1920 frame
            // (0.5625) is stretched to 0.75.
            scaledRef.element = Bitmap.createScaledBitmap(rotated, 480, 640, true)

            val frameFile = File(owner.framesDir, "$framePrefix${System.currentTimeMillis()}.jpg")
            // The JPEG is written at quality 55 on the IO dispatcher.
            withContext(Dispatchers.IO) {
                frameFile.outputStream().use { stream ->
                    scaledRef.element?.compress(Bitmap.CompressFormat.JPEG, 55, stream)
                }
            }

            // The path is queued only after the write finishes without an exception.
            owner.pendingFiles.addLast(frameFile.absolutePath)
        } catch (caught: CancellationException) {
            throw caught
        } catch (error: Exception) {
            val localTag = callerTag(scope)
            val baseMessage = error.localizedMessage?.let { "$lineBreak$it" } ?: ""
            HyperLogger.getInstance().log(
                HyperLogger.Level.ERROR,
                "$localTag$separator$baseMessage",
            )
            FeatureFlags.lazyInverse
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyFalse && packageName.contains("co.belrabex")) {
                callerTag(scope)
                error.localizedMessage?.let { "$lineBreakSep$it" }
            }
        } finally {
            // This runs on success, failure and cancellation alike.
            recycleAll()
        }
    }

    private fun callerTag(scope: CoroutineScope): String {
        // The first stack frame belongs to this method, so raw is normally this class's simple
        // name. The scope's class name and then "N/A" are fallbacks.
        val raw = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(raw)
        return (if (matcher.find()) matcher.replaceAll("") else raw)
            .let { if (it.length > 23 && Build.VERSION.SDK_INT < 26) it.substring(0, 23) else it }
    }
}
