package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperkyc.ui.HKBrowserActivity
import co.belrabex.hyperlogger.HyperLogger

/**
 * The tag is the caller's simple class name, or "N/A" when no caller element is found.
 */
internal class BitmapLogLambda : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        // Before API 26, log tags are limited to 23 characters, so longer tags are truncated.
        if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logTag = logTag.substring(0, 23)
        }
        // Unlike face detection logging, the tag and message go to the printer as separate
        // arguments.
        MessageLogUtil.logMessage(
            builder,
            logTag,
            " - 5df121e042fb9634d9c8e0059ad813c1cec7190fbf89c9d4123b1645fe03d022 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // The package name is looked up by reflection. Any exception yields an empty string,
            // so the co.belrabex check below fails.
            val pkg = runCatching {
                val cls = Class.forName("android.app.AppGlobals")
                val method = cls.getMethod("getInitialApplication")
                val app = method.invoke(null) as Application
                app.packageName
            }.getOrDefault("")
            // The local branch needs local logs enabled, no suppression, and a package name
            // containing co.belrabex.
            if (FeatureFlags.lazyInverse && pkg.contains("co.belrabex")) {
                // The local log tag is built here but not used
                var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag = localTag.substring(0, 23)
                }
            }
        }
    }
}
