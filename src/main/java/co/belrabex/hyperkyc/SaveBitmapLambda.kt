/*
 * Writes a bitmap as a JPEG under an hv folder, adds EXIF data and logs the outcome. saveBitmap
 * moves to Dispatchers.IO and runs SaveBitmapLambda through invoke, create and invokeSuspend in
 * one direct call; the body has no suspension point, so its return value is the call's result.
 * Exceptions thrown while writing are caught and logged at ERROR.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

internal class SaveBitmapLambda(
    private val bitmap: Bitmap,
    private val owner: ExifData,
    private val dir: File,
    private val name: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<File?>, Any?> {
    private var scope: CoroutineScope? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val scope = this.scope
        // Every step from making the folder to the debug log sits inside runCatching, so an
        // exception at any step skips the rest and leads to the error branch below.
        val saved = runCatching {
            val hvDir = File(dir, "hv")
            hvDir.mkdirs()
            // For example, name "face" at 12345 ms gives hv/face_12345.jpg.
            val file = File(hvDir, name + '_' + System.currentTimeMillis() + ".jpg")
            // use closes the stream before ExifWriter runs, so the EXIF step works on the finished
            // JPEG.
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }
            ExifWriter.writeToFile(owner, file)
            val logger = HyperLogger.getInstance()
            // The new Throwable's first frame lies in this invokeSuspend, so the tag is normally
            // SaveBitmapLambda; an empty stack trace falls back to the scope.
            val tag = tagFor(Throwable().stackTrace.firstOrNull(), scope)
            logger.log(
                HyperLogger.Level.DEBUG,
                tag + " - " + ("25e7ae4817e22622a5a26da019e0e032b037bc40c349a7eaacae1068ecf16742" + file.path) + " "
            )
            if (!FeatureFlags.lazyFalse) {
                // The package name comes from reflection on android.app.AppGlobals; any exception
                // on the way yields the getOrDefault value.
                val packageName = runCatching {
                    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                        .invoke(null) as Application).packageName
                }.getOrDefault("")
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    // Only evaluated; the values are not used.
                    tagFor(Throwable().stackTrace.firstOrNull(), scope)
                    file.path
                }
            }
            file
        }
        // Runs only when the block above threw: logs an ERROR line with the tag and
        // StringConcatUtil's join of a fixed string and the name, or "null " when that join is
        // null.
        saved.exceptionOrNull()?.let { error ->
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
                .append(tagFor(StackTraces.firstStackTraceElement("getStackTrace(...)"), scope))
                .append(" - ")
                .append(StringConcatUtil.concat("2c170455ef7b17a3038b41b9bcfda0b1a6819d8159ea7dce3752639d472b24eb", name) ?: "null ")
                .append(' ')
            val detail = error.localizedMessage?.let { "\n" + it } ?: ""
            LogUtil.logMessage(builder, detail, logger, HyperLogger.Level.ERROR)
            FeatureFlags.lazyFalse
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Only evaluated; the values are not used.
                tagFor(StackTraces.firstStackTraceElement("getStackTrace(...)"), scope)
                error.localizedMessage?.let { "\n" + it }
            }
        }
        return saved.getOrNull()
    }

    // Log tag: simple class name of the frame, else the scope's class name, cleaned and shortened on old Android.
    private fun tagFor(frame: StackTraceElement?, scope: CoroutineScope?): String {
        // canonicalName is null for anonymous and local classes, so such a scope with no frame
        // gives N/A.
        var tag = frame?.className?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android before API 26 rejects log tags over 23 characters, so there a 30-character tag
        // is cut to its first 23.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = SaveBitmapLambda(bitmap, owner, dir, name, completion as Continuation<Any?>)
        continuation.scope = value as CoroutineScope?
        return continuation
    }

    /**
     * Runs the body right away on the current thread; it returns the File or null, never a
     * suspension marker.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<File?>): Any? {
        return (create(scope, continuation) as SaveBitmapLambda).invokeSuspend(Result.success(Unit))
    }
}

/**
 * Saves the bitmap as dir/hv/<fileName>_<ms>.jpg (JPEG, quality 90) with the EXIF data, on IO;
 * null when the save fails.
 */
internal suspend fun Bitmap.saveBitmap(exif: ExifData, dir: File, fileName: String): File? =
    withContext(Dispatchers.IO) {
        // The instance built here with a null completion only acts as a factory; the copy made in
        // create carries the real continuation and this withContext scope.
        suspendCoroutineUninterceptedOrReturn { continuation ->
            SaveBitmapLambda(this@saveBitmap, exif, dir, fileName, null).invoke(this, continuation)
        }
    }
