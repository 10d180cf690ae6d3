/*
 * Sends one analytics event to HyperKycAnalytics.trackEvent, passing the optional event data as a
 * fresh mutable map. runCatching catches anything thrown while building or tracking the event.
 * Such failures are logged at ERROR level, with a message built from a fixed prefix and the event
 * name plus the exception's localized text, instead of being rethrown to the caller.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger

internal suspend fun eventTask(eventName: String, eventData: Map<String, Any?>?) {
    runCatching {
        val common = HyperKycAnalytics.commonProperties

        // A null eventData yields an empty map, so the event is still tracked, just without
        // properties.
        val finalMap = mutableMapOf<String, Any?>().apply {
            eventData?.let { putAll(it) }
        }

        HyperKycAnalytics.trackEvent(eventName, finalMap)
    }.onFailure { e ->
        val tagOwner = "CameraProbeUtils"
        val logLevel = HyperLogger.Level.ERROR
        val hyperLogger = HyperLogger.getInstance()
        val logLine = StringBuilder()
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: tagOwner.javaClass.canonicalName ?: "N/A"
        val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (tagMatcher.find()) {
            tag = tagMatcher.replaceAll("")
        }
        // Same 23-character tag limit as other log calls, applied only below API 26.
        val shortTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
        // If concatenation returns null, the message falls back to the literal "null ".
        val message = StringConcatUtil.concat(
            "CameraProbeUtils80608b9a020c3cbc2909c4ca5f028ed2e709bcebcd0401fe650e1ec743bacd44",
            eventName
        ) ?: "null "
        // The exception's localized message, when present, is added on a new line after the tag
        // and message; otherwise nothing is added.
        LogUtil.logMessage(
            logLine.append(shortTag).append(" - ").append(message).append(' '),
            e.localizedMessage?.let { "\n$it" } ?: "",
            hyperLogger,
            logLevel,
        )
        FeatureFlags.lazyFalse
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // Console output for internal builds; the tag and message are prepared but not printed
            var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: tagOwner.javaClass.canonicalName ?: "N/A"
            val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
            if (debugMatcher.find()) {
                debugTag = debugMatcher.replaceAll("")
            }
            if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                debugTag = debugTag.substring(0, 23)
            }
            val debugSuffix = e.localizedMessage?.let { "\n$it" }
        }
    }
}
