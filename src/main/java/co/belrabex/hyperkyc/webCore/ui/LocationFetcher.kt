/*
 * Runs a location fetch through the activity's patternsOf() object and reports the resulting
 * LocationState, turning failures into LocationUnavailable. fetch awaits fetchLocation and then
 * reads the current locationState value, so the result is whatever state fetchLocation left
 * behind. On a failure other than cancellation it builds a log tag, removes text matched by
 * ClassNamePatterns.anonymousClass, shortens it when needed, and logs the error through
 * HyperLogger at ERROR level.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.os.Build

import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ui.models.LocationState
import co.belrabex.hyperlogger.HyperLogger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class LocationFetcher(
    private val activity: HKWebCoreActivity,
    private val scope: CoroutineScope?,
) {
    @Suppress("ReturnCount")
    suspend fun fetch(): LocationState {
        // Returns the state read after fetchLocation returns; cancellation propagates, any other
        // throwable is logged and mapped to LocationUnavailable.
        return try {
            activity.patternsOf().fetchLocation()
            activity.patternsOf().locationState.value
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            val level = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // The tag falls back in order: the simple class name of the first stack trace element,
            // then the scope's canonical class name, then "N/A". For example, a class named
            // a.b.Foo gives the tag Foo.
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: scope?.javaClass?.canonicalName
                ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            // replaceAll removes every match in the tag, not only the one that find located.
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Tags longer than 23 characters are rejected before API 26
            val trimmedTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
            MessageLogUtil.logMessage(
                builder.append(trimmedTag).append(" - "),
                "152245c7a0513ab77e38ee00c020e2a8ec341e6a571053c079d9d0984a2ec279" + throwable.message ?: "null ",
                " ",
                logger,
                level
            )

            FeatureFlags.lazyFalse

            // Package name of the running application, read through the hidden AppGlobals API
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")

            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag and message are built here but not written anywhere
                var extraTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: scope?.javaClass?.canonicalName
                    ?: "N/A"
                val extraMatcher = ClassNamePatterns.anonymousClass.matcher(extraTag)
                if (extraMatcher.find()) {
                    extraTag = extraMatcher.replaceAll("")
                }
                if (extraTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    extraTag.substring(0, 23)
                }
                throwable.message
            }
            // Every throwable other than cancellation ends here, whichever logging path ran.
            LocationState.LocationUnavailable
        }
    }
}
