/*
 * Runs capture processing for one camera frame. It logs the frame size and rotates the bitmap
 * upright when the frame reports a nonzero rotation. It then builds options from the processor's
 * current capture settings and hands everything to a CaptureWorker, which runs inside a supervisor
 * scope. Failures are logged at ERROR, tagged with the calling class's name. The private logging
 * helpers rely on being inlined so that the stack trace they read starts in the calling code.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope

internal suspend fun processFrameCapture(
    frame: CapturedFrame,
    processor: CaptureProcessor,
    face: Face,
    tracker: CaptureTracker,
    session: CaptureSession,
    onCaptureSuccess: CaptureCallback,
    onCaptureError: ErrorHandler,
    sessionId: String
): CaptureResult = coroutineScope {
    try {
        logTagged(
            HyperLogger.Level.DEBUG,
            "07b355d957e5426f4dcf1dc4eb61bbaf478056f9c64fab85263d6972fa1b755f${frame.bitmap.width}" +
                "2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881${frame.bitmap.height}"
        )

        val originalBitmap = frame.bitmap
        // A rotation of 0 skips BitmapRotator and passes the same bitmap object on.
        val rotatedBitmap = if (frame.rotation != 0) {
            BitmapRotator.rotateBitmap(originalBitmap, frame.rotation)
        } else {
            originalBitmap
        }

        val baseSettings = OptionsFactory.createCaptureOptions(
            CaptureOptions(),
            processor.config.value.captureSettings
        )

        // The rotated bitmap fills both of the first two parameters, so with rotation 0 both are
        // the frame's original bitmap.
        val worker = CaptureWorker(
            rotatedBitmap,
            rotatedBitmap,
            frame,
            face,
            processor,
            tracker,
            session,
            onCaptureSuccess,
            onCaptureError,
            sessionId,
            baseSettings
        )

        // Under supervisorScope, a failing child coroutine does not cancel its siblings, but an
        // exception thrown by the worker itself still reaches the catch below.
        return@coroutineScope supervisorScope { worker() }
    } catch (e: Throwable) {
        // Rethrowing cancellation first keeps structured cancellation intact, since wrapping it
        // would turn a cancel into a capture error.
        if (e is CancellationException) throw e
        when (e) {
            is CaptureException -> logTagged(
                HyperLogger.Level.ERROR,
                "d4573cc982e8c7a44a7fd7cda6fd93243e01ee4ab1f213807a7dfa7998a0b1c5",
                e
            )
            else -> logTagged(
                HyperLogger.Level.ERROR,
                "a43143869d1466010fc6448505511a8e316e3d7822ffc562fb53c2bec483b604",
                e
            )
        }
        // Cancellation was rethrown above; a CaptureException is rethrown unchanged, so callers
        // otherwise only ever see CaptureException, with the original error kept as its cause.
        if (e is CaptureException) throw e
        throw CaptureException("Capture processing failed: ${e.message}", e)
    }
}

// Inlined so that the stack frame used for the tag belongs to the caller
private inline fun CoroutineScope.logTagged(
    level: HyperLogger.Level,
    message: String,
    throwable: Throwable? = null
) {
    // A throwable with no localized message adds nothing; otherwise its message goes on a new line
    // after the text.
    val suffix = throwable?.localizedMessage?.let { "\n$it" } ?: ""
    HyperLogger.getInstance().log(level, "${callerTag()} - $message $suffix")
    if (!FeatureFlags.lazyFalse || level == HyperLogger.Level.ERROR) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            callerTag()
        }
    }
}

private inline fun CoroutineScope.callerTag(): String {
    // Since both helpers are inline, Throwable() is built in the caller's frame, and the text
    // after the last dot becomes the tag, e.g. "co.belrabex.hyperkyc.ProcessFrameCaptureKt" gives
    // "ProcessFrameCaptureKt".
    var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
        ?: javaClass.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Tags are limited to 23 characters below API 26
    return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
}
