/*
 * Runs for each visible activity, and only while its flag is set. It builds a log tag from the
 * class of the stack element returned by firstStackTraceElement. It then writes a debug line
 * naming the activity through HyperLogger and clears that activity's fragment back stack. A
 * further path, gated by two FeatureFlags values, reads the host package name through AppGlobals
 * by reflection.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Activity
import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FragmentNavigator
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger

internal class ActivityVisibleLogger(
    private val activity: HKWebCoreActivity,
    private val debugEnabled: Boolean,
) : (Activity) -> Unit {
    override fun invoke(visible: Activity) {
        // SetupWebCoreCoroutine passes its fromSavedState value as this flag, so for that caller
        // nothing here runs on a fresh launch.
        if (debugEnabled) {
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // Falls back to this activity's canonical name and then to "N/A" when no stack element
            // or class name is available.
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className
                ?.substringAfterLast('.')
                ?: HKWebCoreActivity::class.java.canonicalName
                ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Android before API 26 rejects log tags longer than 23 characters, so a 30-character
            // name, for example, keeps only its first 23.
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            // The builder already holds the tag and " - " separator; the message is the fixed
            // prefix joined to the activity's localClassName, logged at DEBUG level.
            MessageLogUtil.logMessage(
                builder.append(tag).append(" - "),
                "d7607acd2d00cd0d5e2f96575b94678b89a69fb0c15fec693024537b1577a20f" + visible.localClassName,
                " ",
                logger,
                level,
            )
            if (!FeatureFlags.lazyFalse) {
                // Resolve the host package name reflectively; empty when unavailable
                val packageName = runCatching {
                    val application = Class.forName("android.app.AppGlobals")
                        .getMethod("getInitialApplication")
                        .invoke(null)
                    (application as Application).packageName
                }.getOrDefault("")
                // Needs both the internal-logs flag and a package name containing "co.belrabex".
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    var internalTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className
                        ?.substringAfterLast('.')
                        ?: HKWebCoreActivity::class.java.canonicalName
                        ?: "N/A"
                    val internalMatcher = ClassNamePatterns.anonymousClass.matcher(internalTag)
                    if (internalMatcher.find()) {
                        internalTag = internalMatcher.replaceAll("")
                    }
                    if (internalTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        internalTag.substring(0, 23)
                    }
                    visible.localClassName
                }
            }
            // This sits inside the flag check, so activities seen while the flag is false keep
            // their back stack.
            FragmentNavigator.clearBackStack(visible, true)
        }
    }
}
