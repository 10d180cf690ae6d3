/*
 * Logs a fixed DEBUG message through HyperLogger under a tag taken from the caller's class name,
 * then returns Unit as a Function0<Any>. It has no scope to fall back on, so the tag becomes "N/A"
 * when no stack frame is found.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ui.HKBrowserActivity
import co.belrabex.hyperlogger.HyperLogger

class CallerTagLogLambda : Function0<Any> {
    override fun invoke() : Any {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var calleeTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.') ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(calleeTag)
        if (matcher.find()) {
            calleeTag = matcher.replaceAll("")
        }
        // The tag is cut to 23 characters before API 26, where longer log tags are not accepted.
        if (calleeTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            calleeTag = calleeTag.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder, calleeTag, " - 29e769184d897734bbe3c49dc572471f411291bd2255a2f5f13076a63d2e3259 ", logger, level)
        // The package-name check runs only when FeatureFlags.lazyFalse is false, while the logging
        // above always happens.
        if (!FeatureFlags.lazyFalse) {
            // Any failure in the reflective lookup is caught and yields the default rather than
            // throwing.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag is resolved again here but not used further
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.') ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag = logcatTag.substring(0, 23)
                }
            }
        }
        // Unit is returned as Any to satisfy the Function0<Any> signature.
        return Unit
    }
}
