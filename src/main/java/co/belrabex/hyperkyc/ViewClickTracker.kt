package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperlogger.HyperLogger

/**
 * Click handler that logs each click at DEBUG level, tagged with the simple class name of the
 * calling frame.
 */
internal class ViewClickTracker : (View) -> Unit {

    override fun invoke(view: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Falls back to "N/A" when no caller frame is found.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: "N/A"
        // Any text matching ClassNamePatterns.anonymousClass is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder, tag, " - 886bc82ae5e51316e064d2ad580445c4cebe64d4e95125a4308bbfb013136d04 ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
            }.getOrDefault("")
            // Runs only when logging is enabled, not suppressed, and the host package name
            // contains "co.belrabex"; a failed reflective lookup yields "", which never matches.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var innerTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className
                    ?.substringAfterLast('.')
                    ?: "N/A"
                val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                if (innerMatcher.find()) {
                    innerTag = innerMatcher.replaceAll("")
                }
                if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    innerTag.substring(0, 23)
                }
            }
        }
    }
}
