/*
 * Wraps a page load as a no-argument function. Each call logs a debug line tagged with the calling
 * class. It then starts the screen's loadPage in the lifecycle-bound coroutine scope, so that
 * lifecycle's end cancels the load.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchPageLoadLambda(
    private val screen: PageLoadScreen,
    lifecycleScope: LifecycleCoroutineScope
) : () -> Unit {
    /**
     * Kept from the constructor so that every invoke launches into the same lifecycle-bound scope.
     */
    private val scope: CoroutineScope = lifecycleScope

    override fun invoke() {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Tag: caller's simple class name without anonymous-class suffix, capped at 23 chars before API 26
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: screen.javaClass.canonicalName
            ?: "N/A"
        // A tag with no anonymous-class match is used unchanged.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Truncation applies only below API 26. There a 30-character tag becomes its first 23
        // characters, while API 26 and later keep all 30.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // The tag and a fixed marker string go to the shared logger at DEBUG level, with a builder
        // that starts empty.
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - cdcc8e8d52b7f1fc0c21397f14a860e15593fcde7149536d195fe5ad9f0e027a ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // The host package name is read by reflection through AppGlobals. Any failure, such as
            // a missing class or a failed cast, yields an empty string, which fails the prefix
            // check below.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            // Tag is recomputed only for co.belrabex host apps with debug logging on
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: screen.javaClass.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
            }
        }
        // The load starts only after the log line, and invoke returns without waiting for it.
        scope.launch {
            screen.loadPage()
        }
    }
}
