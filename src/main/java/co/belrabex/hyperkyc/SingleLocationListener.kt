/*
 * Bridges one location fix from LocationManager into a suspended coroutine. When a fix arrives,
 * the listener logs it at DEBUG and unregisters itself from the manager. It then resumes the
 * waiting continuation with LocationResult.Success carrying the location, the caller's tag and
 * "freshFetch". A disabled provider is only logged: the listener stays registered and the
 * continuation keeps waiting. The listener removes itself from locationManager, so it has to be
 * registered with that same manager.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation

class SingleLocationListener(
    val continuation: CancellableContinuation<LocationResult>,
    val tag: String,
    val locationManager: LocationManager
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        val tagValue = tag
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the first stack frame's simple class name, with anonymous-class parts removed
        // by the pattern. It falls back to this class's canonical name and then to "N/A".
        var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: SingleLocationListener::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        // Before API 26, Android log tags longer than 23 characters are cut to their first 23.
        if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logTag = logTag.substring(0, 23)
        }
        // The message joins fixed text pieces with the tag and with the latitude and longitude in
        // Double's string form.
        val message = "c41694249173610c07b69979917b7a570cfe1ad2ad0c1f026b9483a1676e9660" + tagValue + "86349038dac578f9d1d1c89827e0c4d9393f55f02805d5e246b42be9e541800c" + location.latitude + "f54e5ac0b785877ddeb277d7c649eccf01c77171ae5de165cd9f220f5cc2501f" + location.longitude
        MessageLogUtil.logMessage(builder.append(logTag).append(" - "), message, " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the running app, read through the hidden AppGlobals API
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are computed again here, but nothing is logged with them
                var extraTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: SingleLocationListener::class.java.canonicalName ?: "N/A"
                val extraMatcher = ClassNamePatterns.anonymousClass.matcher(extraTag)
                if (extraMatcher.find()) {
                    extraTag = extraMatcher.replaceAll("")
                }
                if (extraTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    extraTag.substring(0, 23)
                }
                StringBuilder("c41694249173610c07b69979917b7a570cfe1ad2ad0c1f026b9483a1676e9660").append(tagValue)
                    .append("86349038dac578f9d1d1c89827e0c4d9393f55f02805d5e246b42be9e541800c")
                    .append(location.latitude)
                    .append("f54e5ac0b785877ddeb277d7c649eccf01c77171ae5de165cd9f220f5cc2501f")
                    .append(location.longitude)
            }
        }
        // Unregistering before resuming stops later fixes from reaching this listener; any failure
        // here is dropped so the coroutine is still resumed.
        try {
            locationManager.removeUpdates(this)
        } catch (t: Throwable) {
        }
        // A cancelled caller, or a second fix that arrives before removal takes effect, finds the
        // continuation inactive and is skipped, because resuming an already resumed continuation
        // throws IllegalStateException.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(LocationResult.Success(location, tag, "freshFetch")))
        }
    }

    /**
     * Only logs the disabled provider's name. The listener stays registered and the awaiting
     * coroutine stays suspended until a fix arrives or it is cancelled.
     */
    override fun onProviderDisabled(provider: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: SingleLocationListener::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logTag = logTag.substring(0, 23)
        }
        // When StringConcatUtil.concat returns null, the text "null " is logged instead.
        val message = StringConcatUtil.concat("a63f844d68abd77ccf67dc19592a735c8bf4633a6f02973659273f1cdc6068b8", provider) ?: "null "
        MessageLogUtil.logMessage(builder.append(logTag).append(" - "), message, " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the running app, read through the hidden AppGlobals API
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var extraTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: SingleLocationListener::class.java.canonicalName ?: "N/A"
                val extraMatcher = ClassNamePatterns.anonymousClass.matcher(extraTag)
                if (extraMatcher.find()) {
                    extraTag = extraMatcher.replaceAll("")
                }
                if (extraTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    extraTag.substring(0, 23)
                }
                StringBuilder("a63f844d68abd77ccf67dc19592a735c8bf4633a6f02973659273f1cdc6068b8")
                    .append(provider)
            }
        }
    }
}
