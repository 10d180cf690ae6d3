/*
 * Imports a document picked through a content uri. execute copies the stream into sourceFile; for
 * non-PDF types, processImage turns that copy into an upright JPEG in targetDir that is at most
 * 1500 px on its longer side. Failures go through reportError, which logs at DEBUG under a tag
 * that logTag takes from the stack trace. If the copy fails, an UploadErrorToast is shown and the
 * import stops. Otherwise the resulting path, which may be null, goes to ImagePathLogger on the
 * main thread. Only the toast and logging switch to Dispatchers.Main; the file and bitmap work
 * runs on the caller's dispatcher.
 */
package co.belrabex.hyperkyc.ui.doc

import android.app.Application
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.rotateBitmap
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * Copies the picked content into sourceFile, then gives the fragment either the PDF path or the
 * path of a re-encoded JPEG.
 */
internal class DocFileImportJob(private val sourceFile: File, private val mimeType: String, private val targetDir: File, private val resolver: ContentResolver, private val uri: Uri, private val fragment: DocFragment) {

    suspend fun CoroutineScope.execute() {
        // A thrown exception or a null stream from the resolver stops the import.
        if (runCatching { resolver.openInputStream(uri)!!.use { input -> FileOutputStream(sourceFile).use { input.copyTo(it) } } }.isFailure) {
            // The picked uri is appended to the fixed message so the log shows which source
            // failed.
            reportError(javaClass.canonicalName, "08055e3b0f8d529f7340c41e3a3c50228ff45ef9842c958778393326e8869576$uri")
            // The toast touches the UI, so it is shown on the main dispatcher.
            withContext(Dispatchers.Main) { UploadErrorToast(fragment).show() }
            return
        }
        // PDFs are passed on as the raw copy; only other types are decoded and re-encoded.
        val path = if (mimeType == "application/pdf") {
            sourceFile.absolutePath
        } else {
            runCatching { processImage(sourceFile, targetDir) }
                .onFailure { t -> reportError(sourceFile.javaClass.canonicalName, "9197a6cc92c23b183f47706dad8a387bb1e3b3eafdadadbf73cd1e62f4c00ed4${t.message}") }
                .getOrNull()
        }
        // The path is null when processImage threw or could not decode the file.
        withContext(Dispatchers.Main) { ImagePathLogger(path, fragment).log(this) }
    }

    private fun processImage(sourceFile: File, targetDir: File): String? {
        val exif = ExifInterface(sourceFile.absolutePath)
        val rotationAngle = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // If the copy cannot be decoded as a bitmap, the method returns null and writes no output
        // file.
        val originalBitmap = BitmapFactory.decodeFile(sourceFile.absolutePath) ?: return null
        val processedBitmap = if (rotationAngle != 0f) {
            // The original is recycled as soon as rotateBitmap returns, so only the rotated result
            // is used afterwards.
            originalBitmap.rotateBitmap(rotationAngle).also { originalBitmap.recycle() }
        } else {
            originalBitmap
        }
        val resizedBitmap = if (processedBitmap.width > 1500 || processedBitmap.height > 1500) {
            // The longer side is scaled to 1500 and the aspect ratio kept, e.g. 4000x3000 gives
            // ratio 0.375 and 1500x1125.
            val ratio = 1500f / max(processedBitmap.width, processedBitmap.height)
            Bitmap.createScaledBitmap(processedBitmap, (processedBitmap.width * ratio).toInt(), (processedBitmap.height * ratio).toInt(), true)
        } else {
            processedBitmap
        }
        // This identity check keeps the bitmap from being recycled when no scaling happened and it
        // is about to be compressed.
        if (resizedBitmap !== processedBitmap) processedBitmap.recycle()
        val outputFile = File(targetDir, "doc_upload_${System.currentTimeMillis()}.jpg")
        outputFile.outputStream().use { resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The bitmap is freed only after compress has written it and the stream has been closed by
        // use.
        resizedBitmap.recycle()
        return outputFile.absolutePath
    }

    private fun reportError(fallback: String?, message: String) {
        val finalTag = logTag(fallback)
        MessageLogUtil.logMessage(StringBuilder().append(finalTag).append(" - "), message, " ", HyperLogger.getInstance(), HyperLogger.Level.DEBUG)

        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // the tag is computed again, but nothing further is logged here
                logTag(fallback)
            }
        }
    }

    private fun logTag(fallback: String?): String {
        // name comes from the stack trace, else from the fallback class name
        val swappedName = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: fallback ?: "N/A"

        // strip pattern matches from the name
        val matcher = ClassNamePatterns.anonymousClass.matcher(swappedName)
        // replaceAll resets the matcher, so every match is removed, not just the one find located.
        val sanitizedName = if (matcher.find()) matcher.replaceAll("") else swappedName
        val tagLimit = 23 // max tag length before API 26
        // On API 25, for example, a 30-character name is cut to its first 23 characters; from API
        // 26 on, it is kept whole.
        return if (sanitizedName.length > tagLimit && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            sanitizedName.take(tagLimit) else sanitizedName
    }
}
