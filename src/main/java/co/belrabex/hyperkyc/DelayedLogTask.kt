/*
 * Waits out the monitor's timeout in a coroutine. If the monitor is still not ready, it clears the
 * finished flag, logs a debug message under a tag taken from the stack trace, and reports the
 * timeout to the monitor. Cancelling the coroutine during the delay ends run before any of these
 * steps.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedLogTask(
    private val monitor: DetectionTimer
) {
    suspend fun run(scope: CoroutineScope) {
        delay(monitor.timeoutMillis.toLong())
        // Reaching readiness during the wait ends the task with no log and no timeout callback.
        if (monitor.ready) return
        monitor.finished = false

        val elementFrame = StackTraces.firstStackTraceElement("getStackTrace(...)")
        // The tag falls back from the caller's simple class name to the scope's canonical class
        // name, then to the literal N/A.
        var tag = elementFrame?.className?.substringAfterLast('.') ?: scope.javaClass.canonicalName ?: "N/A"
        // Matches of the anonymous-class pattern are stripped from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }

        MessageLogUtil.logMessage(
            StringBuilder(),
            tag,
            " - 1f4ae956b2855e28c8102dda3fbe939d95ff1a32e080c199ba6d9a4dbd7fa8b5 ",
            HyperLogger.getInstance(),
            HyperLogger.Level.DEBUG
        )

        if (!FeatureFlags.lazyFalse) {
            // The package name is read by reflection from AppGlobals, and any throwable yields an
            // empty string instead.
            val pkg = try {
                val globalsClass = Class.forName("android.app.AppGlobals")
                val getInitApp = globalsClass.getMethod("getInitialApplication")
                (getInitApp.invoke(null) as Application).packageName
            } catch (t: Throwable) {
                ""
            }

            if (FeatureFlags.lazyInverse && pkg.contains("co.belrabex")) {
                // The tag is built again here but not logged
                val elements = StackTraces.firstStackTraceElement("getStackTrace(...)")
                var innerTag = elements?.className?.substringAfterLast('.') ?: scope.javaClass.canonicalName ?: "N/A"
                val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                if (innerMatcher.find()) {
                    innerTag = innerMatcher.replaceAll("")
                }
                if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    innerTag.substring(0, 23)
                }
            }
        }

        // Reached whenever readiness was not met, whatever the flags decided above.
        monitor.onTimedOut()
    }
}
