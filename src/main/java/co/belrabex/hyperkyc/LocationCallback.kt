/*
 * Receives one location fix as a Consumer, logs it at debug level and completes the waiting
 * coroutine with a LocationResult. accept first builds a log tag from the stack and sends the tag,
 * caller tag and coordinates through MessageLogUtil. It then resumes the continuation with Success
 * carrying the location and tag, or with Error when the fix is null. The continuation is resumed
 * only while it is still active.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.location.Location
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CancellableContinuation
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlin.text.substringAfterLast

internal class LocationCallback(
    private val continuation: CancellableContinuation<LocationResult>,
    private val tag: String,
) : Consumer<Location?> {
    override fun accept(location: Location?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val logLine = StringBuilder()
        // Derives the tag from the caller's simple class name, falling back to the canonical name
        // of this class, then "N/A".
        var logTag =
            StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className
                ?.substringAfterLast('.')
                ?: LocationCallback::class.java.canonicalName
                ?: "N/A"
        // Removes every match of the anonymous-class pattern from the tag before the tag is used.
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        // Keep the tag within 23 characters below API 26
        if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logTag = logTag.substring(0, 23)
        }
        logLine.append(logTag).append(" - ")
        // Null location fields render as the text "null" through the string templates, so a
        // missing fix still produces a log line.
        val message =
            "d468098ed65ed1577401fdef3e1fc18c285290a6465da75e705d7edae91d4b16${tag}" +
                "86349038dac578f9d1d1c89827e0c4d9393f55f02805d5e246b42be9e541800c${location?.latitude}" +
                "f54e5ac0b785877ddeb277d7c649eccf01c77171ae5de165cd9f220f5cc2501f${location?.longitude}"
        MessageLogUtil.logMessage(logLine, message, " ", logger, level)

        if (!FeatureFlags.lazyFalse) {
            // This runs only when lazyFalse is false. The package name falls back to an empty
            // string if the reflective AppGlobals lookup throws.
            val packageName =
                runCatching {
                    (
                        Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication")
                            .invoke(null) as Application
                    ).packageName
                }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Debug-only tag and coordinates; nothing is written from here.
                var debugTag =
                    StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className
                        ?.substringAfterLast('.')
                        ?: LocationCallback::class.java.canonicalName
                        ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag = debugTag.substring(0, 23)
                }
                location?.latitude
                location?.longitude
            }
        }

        // Skips the resume when the coroutine was cancelled or already resumed, so a late or
        // repeated callback does not complete it twice.
        if (continuation.isActive) {
            val result =
                if (location != null) LocationResult.Success(location, tag, "freshFetch")
                else LocationResult.Error(2, "Provider returned null location")
            continuation.resume(result)
        }
    }
}
