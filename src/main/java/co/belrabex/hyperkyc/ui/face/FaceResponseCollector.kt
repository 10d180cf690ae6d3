/*
 * Handles each face response from the view model's event flow and ends the selfie flow. It logs
 * three debug messages, records an analytics event for the elapsed session time, releases the
 * fragment's binding, and then hands the response to the hosting activity. Each log step builds
 * its own tag from the current stack trace and may also run a separate logcat branch gated by
 * feature flags and the host package name.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.webCore.models.FaceNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class FaceResponseCollector<T>(private val scope: CoroutineScope?, private val fragment: FaceFragment) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a FaceNativeResponse makes this cast throw before anything is
        // logged or tracked.
        val response = value as FaceNativeResponse

        val scopeLevel = HyperLogger.Level.DEBUG
        val scopeLogger = HyperLogger.getInstance()
        val scopeBuilder = StringBuilder()
        // The tag is the simple class name from the first stack element. It falls back to the
        // scope's canonical class name, then "N/A".
        var scopeTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName ?: "N/A"
        // Anonymous-class parts matched by the pattern are removed, so the tag names the enclosing
        // class.
        val scopeMatcher = ClassNamePatterns.anonymousClass.matcher(scopeTag)
        if (scopeMatcher.find()) {
            scopeTag = scopeMatcher.replaceAll("")
        }
        // Older Android versions limit log tags to 23 characters
        if (scopeTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            scopeTag = scopeTag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            scopeBuilder,
            scopeTag,
            " - 78940d89d4d1ba3e14f6fc185f1477a93618b0c0cf9d5c1b3806d990d5699729 ",
            scopeLogger,
            scopeLevel
        )
        // The logcat branch runs only when logcat is not suppressed, is enabled, and the host
        // package name contains "co.belrabex".
        if (!FeatureFlags.lazyFalse) {
            // The application is looked up by reflection. Any failure falls back to a default
            // inside runCatching, so lookup errors never escape emit.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: scope?.javaClass?.canonicalName ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
            }
        }

        val responseLevel = HyperLogger.Level.DEBUG
        val responseLogger = HyperLogger.getInstance()
        val responseBuilder = StringBuilder()
        // Unlike the first tag, this fallback is FaceFragment's canonical name rather than the
        // scope's class.
        var responseTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName ?: "N/A"
        val responseMatcher = ClassNamePatterns.anonymousClass.matcher(responseTag)
        if (responseMatcher.find()) {
            responseTag = responseMatcher.replaceAll("")
        }
        if (responseTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            responseTag = responseTag.substring(0, 23)
        }
        // The builder already holds the tag and separator, and the response's string form is
        // appended to the message text.
        MessageLogUtil.logMessage(
            responseBuilder.append(responseTag).append(" - "),
            "4779ed3c81d91dbc2565074508bb1e8f11371c6f997efde6f5d2f2fc749bb76c$response",
            " ",
            responseLogger,
            responseLevel
        )
        // This gate repeats the first message's flag and package checks for the response message.
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: FaceFragment::class.java.canonicalName ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
                Objects.toString(response)
            }
        }

        // The analytics tracker is taken from the fragment's lazily held view model.
        val tracker = fragment.faceViewModel.value.analyticsTracker
        // The error fields are sent empty. timeSpent is now minus the session start, so a start of
        // 1000 ms and a current time of 4500 ms report 3500.
        tracker.trackEvent(
            "Selfie Flow Ended",
            "errorCode" to "",
            "errorMessage" to "",
            "timeSpent" to System.currentTimeMillis() - tracker.sessionStartMillis
        )

        // The exit message uses the same tag rules as the response message.
        val exitLevel = HyperLogger.Level.DEBUG
        val exitLogger = HyperLogger.getInstance()
        val exitBuilder = StringBuilder()
        var exitTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName ?: "N/A"
        val exitMatcher = ClassNamePatterns.anonymousClass.matcher(exitTag)
        if (exitMatcher.find()) {
            exitTag = exitMatcher.replaceAll("")
        }
        if (exitTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            exitTag = exitTag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            exitBuilder,
            exitTag,
            " - 58d7f05c1ae0ce12fef888e7028599be3735364010cbed15344e4dbcef0637ef ",
            exitLogger,
            exitLevel
        )
        // This is the third logcat gate and follows the same flag and package checks as the two
        // before it.
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: FaceFragment::class.java.canonicalName ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
            }
        }

        // The binding is released and cleared before the activity receives the response, so the
        // fragment holds no binding by then.
        fragment.bindingView?.release()
        fragment.bindingView = null
        (fragment.activity as HKWebCoreActivity).onWebViewResponseReceived(response)
    }
}
