/*
 * Handles the select branch where the permission signal completes before the location result. It
 * cancels the pending location Deferred, writes a debug log entry tagged with the calling class,
 * and makes the select yield false. The SelectBuilder serves only as a fallback source for the log
 * tag.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.SelectBuilder

class CancelDeferredHandler(
    private val deferred: Deferred<*>,
    private val selectBuilder: SelectBuilder<Boolean>,
) {
    /**
     * Cancelling first stops the location work before anything is logged. The returned false
     * becomes the select's result, which WebCoreLoadingCoroutine.load returns as its permission
     * status.
     */
    suspend fun onCancelled(): Boolean {
        deferred.cancel()
        val logger = HyperLogger.getInstance()
        MessageLogUtil.logMessage(
            StringBuilder(),
            resolveTag(),
            " - e582b8e7adf4da685b6cf5a5f688b9046a1045e78b5de6a1cf13590bdbd9ea5d ",
            logger,
            HyperLogger.Level.DEBUG,
        )
        checkDebugLogging()
        return false
    }

    // Caller class name without anonymous-class suffixes, cut to 23 chars before API 26
    private fun resolveTag(): String {
        // Only the simple class name is kept, so "a.b.Foo" becomes "Foo". When no stack frame is
        // found, the select builder's canonical name is used, then "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: selectBuilder.javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

    private fun checkDebugLogging() {
        // The package name is read reflectively through AppGlobals. Any failure, including a
        // result that isn't an Application, gives an empty string, which never contains the
        // prefix.
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // the tag is computed but not used further
                resolveTag()
            }
        }
    }
}
