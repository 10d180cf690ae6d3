/*
 * Holds a callback, its JSON payload and a scope that serves only as a log-tag fallback. Invoke
 * calls the callback once. Any Exception it throws becomes an error-level log entry, while
 * Throwables that are not Exceptions still propagate to the caller. After logging, a gated block
 * depends on a feature flag and the app's package name.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Runs the callback with the payload and logs any exception instead of propagating it.
internal class SafeInvokeCoroutine(
    private val scope: CoroutineScope,
    private val callback: (JSONObject) -> Unit,
    private val payload: JSONObject,
) {
    fun invoke() {
        // Only Exception is caught, so Errors thrown by the callback escape this method.
        try {
            callback.invoke(payload)
        } catch (e: Exception) {
            val level = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // The tag is the caller's simple class name, falling back to the scope's canonical
            // class name, then "N/A".
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: scope.javaClass.canonicalName
                ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Below API 26 a tag over 23 characters keeps its first 23, so a 25-character tag
            // loses its last two.
            val shortTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag.substring(0, 23)
            } else {
                tag
            }
            val line = builder.append(shortTag)
                .append(" - 64af82d00fd4b5d7f60e08c35a5ad6f7a3b8cee66f30e223fa0756785ba0e4dd ")
            // The detail is a newline followed by the exception's localized message, or empty when
            // the exception has no message.
            val detail = e.localizedMessage?.let { "\n" + it } ?: ""
            LogUtil.logMessage(line, detail, logger, level)
            // Read but not checked: error output does not depend on it.
            FeatureFlags.lazyFalse
            // Reflection failure yields an empty package name, which makes the following condition
            // false.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are rebuilt here but not used further.
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: scope.javaClass.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) debugTag.substring(0, 23) else debugTag
                e.localizedMessage?.let { "\n" + it }
            }
        }
    }
}
