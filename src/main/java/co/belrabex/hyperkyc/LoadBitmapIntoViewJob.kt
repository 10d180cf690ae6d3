/*
 * Decodes a circular bitmap from message and shows it in the error screen's captured-image view,
 * logging each step through HyperLogger. Decoding runs on Dispatchers.IO, while logging and the
 * view update run in the caller's context. Any failure logs an error with a tag taken from the
 * call stack and shows the unhappy-face drawable instead. Both the display path and the fallback
 * path cast owner.binding to ErrorScreenBinding.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadBitmapIntoViewJob(
    private val owner: BaseBindingView<*>,
    private val message: String,
) {

    /**
     * Each stage (decode, log, display) falls back to the error image on any exception other than
     * cancellation, which is rethrown; a failure stops the stages after it.
     */
    suspend fun run(scope: CoroutineScope) {
        val bitmap: Bitmap = try {
            // The !! turns a null decode result into a NullPointerException, which the catch below
            // handles like any other decode failure.
            withContext(Dispatchers.IO) { CircularBitmapDecoder(message).decode(this)!! }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being treated as a decode
            // error.
            throw error
        } catch (error: Exception) {
            logError(scope, error)
            setErrorImage()
            return
        }
        try {
            logLoadState(scope)
        } catch (error: Exception) {
            logError(scope, error)
            setErrorImage()
            return
        }
        try {
            (owner.binding as ErrorScreenBinding).ivCapturedImage.setImageBitmap(bitmap)
        } catch (error: Exception) {
            logError(scope, error)
            setErrorImage()
        }
    }

    private fun setErrorImage() {
        (owner.binding as ErrorScreenBinding).ivCapturedImage
            .setImageResource(R.drawable.hk_ic_unhappy_face)
    }

    private fun logError(scope: CoroutineScope, error: Exception) {
        // Any exception message goes on its own line after the fixed text, and a null message
        // gives an empty suffix.
        val detail = error.localizedMessage?.let { "\n$it" }.orEmpty()
        HyperLogger.getInstance().log(
            HyperLogger.Level.ERROR,
            tagFor(scope) + " - 9bb9b5be8d16da3755909c3d76dc452384653e062aa00fc444e8cd99b479bb83 " + detail,
        )
        // Read here without gating the checks below
        FeatureFlags.lazyFalse
        // This is empty when the application can't be found, so the contains check below fails.
        val packageName = applicationInstance?.packageName.orEmpty()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            tagFor(scope)
        }
    }

    private val applicationInstance: Application?
        get() = runCatching {
            // The reflective lookup returns null if the class, the method or the cast fails.
            Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication")
                .invoke(null) as Application
        }.getOrNull()

    private fun logLoadState(scope: CoroutineScope) {
        HyperLogger.getInstance().log(
            HyperLogger.Level.DEBUG,
            tagFor(scope) + " - a46b81d3bfcefbbb62669b4fef0b947c1f16a9a76d47d6443b00a19c7950e19a ",
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = applicationInstance?.packageName.orEmpty()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                tagFor(scope)
            }
        }
    }

    private fun tagFor(scope: CoroutineScope): String {
        // The top frame is tagFor's own frame, so the tag is normally this class's simple name. It
        // falls back to the scope's canonical name and then to "N/A" only when the stack trace is
        // empty.
        val rawTag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName
            ?: "N/A"
        // Strips every match of ClassNamePatterns.anonymousClass from the tag.
        val sanitizedTag = ClassNamePatterns.anonymousClass.matcher(rawTag).replaceAll("")
        // Below API 26 the tag is cut to the 23-character log tag limit, so a 30-character tag
        // keeps its first 23.
        return if (sanitizedTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            sanitizedTag.substring(0, 23)
        } else {
            sanitizedTag
        }
    }
}
