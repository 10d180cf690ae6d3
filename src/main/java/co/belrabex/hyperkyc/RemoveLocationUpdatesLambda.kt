/*
 * Handles a failure by logging a debug line and then unregistering a single-location listener from
 * the LocationManager. The log tag is the simple class name of the first stack trace element.
 * Matches of the anonymous-class pattern are removed from it, and it is cut to 23 characters on
 * API levels below 26.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.location.LocationManager
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger

internal class RemoveLocationUpdatesLambda(
    private val logTag: String,
    private val manager: LocationManager,
    private val listener: SingleLocationListener
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag falls back to this class's canonical name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: RemoveLocationUpdatesLambda::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android before API 26 rejects log tags longer than 23 characters, so a 30-character
        // class name keeps only its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // A null concatenation result is replaced by the literal "null " so the logger always
        // receives a string.
        val message = StringConcatUtil.concat("efe7901d3356a75f64b325183df31e172cb37da769addd645ef6e3db9c4e461f", logTag) ?: "null "
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message, " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host application, looked up by reflection
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            // A failed reflection lookup yields an empty package name, which never contains the
            // prefix, so this branch is skipped.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: RemoveLocationUpdatesLambda::class.java.canonicalName ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag.substring(0, 23)
                }
            }
        }
        // runCatching keeps an exception thrown by removeUpdates, such as a SecurityException,
        // from escaping this error handler, so unregistering is best effort.
        runCatching { manager.removeUpdates(listener) }
    }
}
