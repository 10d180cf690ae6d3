/*
 * Runs as a `(Throwable) -> Unit` handler that logs a debug line and then cancels the given
 * CancellationSignal. The log tag comes from the first stack frame's simple class name, or else
 * this class's canonical name, or else "N/A". An anonymous-class suffix is stripped from it, and
 * it is cut to 23 characters on API levels below 26. The handler never inspects the Throwable, so
 * every call logs and cancels.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.os.CancellationSignal
import co.belrabex.hyperlogger.HyperLogger

class CancelSignalAction internal constructor(
    private val tag: String,
    private val cancellationSignal: CancellationSignal,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val logLine = StringBuilder()
        // Derive the log tag from the calling class name
        var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: CancelSignalAction::class.java.canonicalName
            ?: "N/A"
        // Strips whatever ClassNamePatterns.anonymousClass matches from the derived class name.
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        // Below API 26, Android rejects log tags longer than 23 characters, so the tag is
        // truncated there.
        if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logTag = logTag.substring(0, 23)
        }
        // The message is built from the constructor's `tag`; if the concatenation returns null,
        // the text "null " is logged instead.
        val message = StringConcatUtil.concat("fe8aa082aad99e5b75a6068c036c7e600cf40404065d42d48c998c963437c360", tag)
            ?: "null "
        MessageLogUtil.logMessage(logLine.append(logTag).append(" - "), message, " ", logger, level)

        if (!FeatureFlags.lazyFalse) {
            // The package name is read by reflection on AppGlobals; any failure in that lookup
            // yields an empty string.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Logcat tag is computed the same way but not used further
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: CancelSignalAction::class.java.canonicalName
                    ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
            }
        }
        // Any exception thrown while cancelling is swallowed, so the handler itself never throws.
        runCatching { cancellationSignal.cancel() }
    }
}
