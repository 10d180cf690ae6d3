/*
 * Drives a one-shot detection session. Frames go to coroutines launched in the given scope until
 * ready is set, and after that each incoming frame is released at once. finish logs the outcome
 * with timeoutMillis and marks the session finished. When nothing was detected, it also launches a
 * DelayedLogTask and keeps that job. close cancels the job and closes the barcode decoder built
 * from DOC_BARCODE_FORMATS.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The class body never invokes onDetected or onTimedOut itself; it passes itself to
 * TeardownCoroutine and DelayedLogTask.
 */
internal class DetectionTimer(
    val scope: CoroutineScope,
    val timeoutMillis: Long,
    val onDetected: suspend (String) -> Unit,
    val onTimedOut: () -> Unit,
) : Closeable {

    /**
     * Volatile, so a write on one thread is seen by processFrame on another; once true, no new
     * coroutines are launched.
     */
    @Volatile
    var ready = false

    /**
     * Read at the top of finish and written only at its end, after logging.
     */
    @Volatile
    var finished = false
    val flagFilter = BarcodeDecoder(
        *DOC_BARCODE_FORMATS
    )
    /**
     * Null until finish is called with false; it holds the launched DelayedLogTask job so close
     * can cancel it.
     */
    var timeoutJob: Job? = null

    fun processFrame(frame: CameraFrame) {
        // No coroutine will receive this frame, so it is released here before returning.
        if (ready) { frame.release(); return }
        // Each frame gets its own coroutine, which is handed the launched scope, this timer and
        // the frame.
        scope.launch { TeardownCoroutine(this, this@DetectionTimer, frame) }
    }

    fun finish(detected: Boolean) {
        // Once finished is true, later calls return without logging or launching anything.
        if (finished) return
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Log tag: caller's simple class name, cleaned and shortened for older Android versions
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: DetectionTimer::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Same cut as for any log tag: below API 26, names longer than 23 characters keep only
        // their first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // The builder already holds the tag and separator, and the message embeds detected and
        // timeoutMillis between fixed segments.
        MessageLogUtil.logMessage(
            builder.append(tag).append(" - "),
            "1537a9f0361f54d6ce3d89921adb1357dbe026a78e535d0fefd7115b288b6dcf${detected}dba23d2e0f209b438ef1f9d4f620e1acd1fc0242571e140a34557501f09cb829${timeoutMillis}9e7d85a50dc37f9f94ebf0004fd8931e253ffd6377619bfdfc477f9572a130be",
            " ",
            logger,
            level
        )
        if (!(FeatureFlags.lazyInverse)) {
            // Any failure in the reflective lookup or the cast gives an empty package name.
            val pkg: String = runCatching {
                val appGlobals = Class.forName("android.app.AppGlobals")
                val getInitialApp = appGlobals.getMethod("getInitialApplication")
                (getInitialApp.invoke(null) as Application).packageName
            }.getOrElse { "" }
            if (FeatureFlags.lazyFalse) {
                if (pkg.contains("co.belrabex")) {
                    // Values below are computed but not logged
                    var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className?.substringAfterLast('.')
                        ?: DetectionTimer::class.java.canonicalName ?: "N/A"
                    val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                    if (debugMatcher.find()) {
                        debugTag = debugMatcher.replaceAll("")
                    }
                    if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        debugTag.substring(0, 23)
                    }
                    StringBuilder("1537a9f0361f54d6ce3d89921adb1357dbe026a78e535d0fefd7115b288b6dcf").append(detected)
                        .append("dba23d2e0f209b438ef1f9d4f620e1acd1fc0242571e140a34557501f09cb829").append(timeoutMillis)
                        .append("9e7d85a50dc37f9f94ebf0004fd8931e253ffd6377619bfdfc477f9572a130be")
                }
            }
        }
        // Set only after logging, so the early return above applies to calls made after this
        // point.
        finished = true
        // Only a false result starts the delayed task; a true result just marks the session
        // finished.
        if (!detected) {
            timeoutJob = scope.launch { DelayedLogTask(this@DetectionTimer).run(this) }
        }
    }

    override fun close() {
        // Nothing is cancelled when finish was never called with false.
        timeoutJob?.cancel()
        flagFilter.close()
    }

    companion object {
        /** DataMatrix, QR, Aztec and PDF417: the codes printed on identity documents. */
        internal val DOC_BARCODE_FORMATS = intArrayOf(16, 256, 4096, 2048)
    }
}
