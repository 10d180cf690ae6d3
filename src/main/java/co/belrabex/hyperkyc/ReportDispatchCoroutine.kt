/*
 * Finishes a frame-recording run and reports it. It counts the extracted frames on the IO
 * dispatcher and times that step. It then closes the recorder's archive and clears its pending
 * files. Finally it builds FrameExtractorMetrics and a FrameExtractorResult from the archive file
 * and the recorder's last frame size and rotation. The callback runs on the Main dispatcher even
 * when closing failed, and the zip file in the result is null when the recorder had no archive.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportDispatch(
    frameRecorder: FrameRecorder,
    scope: CoroutineScope?,
    callback: (FrameExtractorResult) -> Unit,
) {
    // IntRefUpdater writes the frame count into this holder inside the IO block, and the count
    // becomes numberOfFramesExtracted below.
    val sizeRef = Ref.IntRef()
    val startTime = System.currentTimeMillis()
    withContext(Dispatchers.IO) {
        IntRefUpdater(sizeRef, frameRecorder).invoke(this)
    }
    // Only the IO step is timed, before the archive is closed, so close time is left out. A start
    // at 1000 ms and an end at 1450 ms stores 450, which is reported as timeTakenToZip.
    frameRecorder.lastTimestamp = System.currentTimeMillis() - startTime
    // Any throwable from closing or clearing is logged at ERROR and swallowed, so the result is
    // still built and delivered.
    try {
        frameRecorder.archive?.close()
        frameRecorder.clearPendingFiles()
    } catch (t: Throwable) {
        val level = HyperLogger.Level.ERROR
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the simple class name of the first stack frame. It falls back to the scope's
        // canonical name, then to "N/A" when the scope is null or has no canonical name.
        var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        // Android log tags were limited to 23 characters before API 26, so there a 30-character
        // tag is cut to its first 23.
        val shortTag = if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) logTag.substring(0, 23) else logTag
        val detail = t.localizedMessage?.let { "\n$it" } ?: ""
        LogUtil.logMessage(
            builder.append(shortTag).append(" - 4f3a45356beaceb1e77affdb57046cdd63c5d08a75e074f6c8c16742331274bd "),
            detail,
            logger,
            level
        )
        FeatureFlags.lazyFalse
        // Package name of the running app, read through the hidden AppGlobals API
        val packageName = runCatching {
            val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
            (application as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // Tag and message are computed again here, but nothing is logged with them
            var extraTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: scope?.javaClass?.canonicalName ?: "N/A"
            val extraMatcher = ClassNamePatterns.anonymousClass.matcher(extraTag)
            if (extraMatcher.find()) {
                extraTag = extraMatcher.replaceAll("")
            }
            if (extraTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                extraTag.substring(0, 23)
            }
            t.localizedMessage?.let { "\n$it" }
        }
    }
    // The archive is read again after the close attempt; a non-null archive is logged at DEBUG and
    // its file is taken even if closing threw.
    val archive = frameRecorder.archive
    val archiveFile = if (archive != null) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: FileZipper::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logTag = logTag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder,
            logTag,
            " - 82eae5891b6d6a34219e65369fa184134400a361ec9282d09bbdbd0a5cf42f73 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // Package name of the running app, read through the hidden AppGlobals API
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var extraTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: FileZipper::class.java.canonicalName ?: "N/A"
                val extraMatcher = ClassNamePatterns.anonymousClass.matcher(extraTag)
                if (extraMatcher.find()) {
                    extraTag = extraMatcher.replaceAll("")
                }
                if (extraTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    extraTag.substring(0, 23)
                }
            }
        }
        archive.file
    } else null
    // File.length() gives 0 for a file that does not exist, and a null archive also gives 0, so
    // zipSize is 0 in both cases.
    val fileSize = archiveFile?.length() ?: 0L
    val metrics = FrameExtractorMetrics(
        zipSize = fileSize,
        numberOfFramesExtracted = sizeRef.element,
        numberOfFramesToExtract = frameRecorder.config.numberOfFrames,
        originalBitmapWidth = frameRecorder.lastWidth,
        originalBitmapHeight = frameRecorder.lastHeight,
        imageProxyRotation = frameRecorder.lastRotation,
        timeTakenToZip = frameRecorder.lastTimestamp
    )
    val result = FrameExtractorResult(
        zipFile = archiveFile,
        metrics = metrics
    )
    // The callback always receives its result on the main thread, whatever dispatcher the caller
    // used.
    withContext(Dispatchers.Main) {
        callback(result)
    }
}
