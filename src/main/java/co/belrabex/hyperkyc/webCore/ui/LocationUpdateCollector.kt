/*
 * Turns a location result into the value of a select clause. An available location is copied into
 * the activity's config as a "gps" Location and logged with its coordinates. Any other state
 * clears the stored location and logs a fixed message. Both branches return true, so the select
 * resolves true whether or not coordinates arrived. The tag helpers work the same way as those in
 * CancelDeferredHandler.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.location.Location
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.models.LocationState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.selects.SelectBuilder

internal class LocationUpdateCollector(
    private val activity: HKWebCoreActivity,
    private val selectBuilder: SelectBuilder<Boolean>,
) {
    suspend fun onLocationState(locationState: LocationState): Boolean {
        return when (locationState) {
            is LocationState.LocationAvailable -> {
                // Location("gps") only sets the provider string. Just latitude and longitude are
                // filled in, so other fields such as accuracy and time are left unset.
                activity.configLazy.value.location = Location("gps").apply {
                    latitude = locationState.latitude
                    longitude = locationState.longitude
                }
                val logger = HyperLogger.getInstance()
                // Here the tag and separator go into the builder, while the coordinates are
                // spliced between the fixed message fragments. The else branch instead passes the
                // tag as a separate argument.
                val builder = StringBuilder().append(resolveTag()).append(" - ")
                MessageLogUtil.logMessage(
                    builder,
                    "a0078d5e6aa6555c1414b2682c86b67c1896aff23ca7c465ca97c09074886692${locationState.latitude}0a07f659461970d8d8dcefe4fff96a1745599810dc7d47391e95c803b7b2072c${locationState.longitude}",
                    " ",
                    logger,
                    HyperLogger.Level.DEBUG,
                )
                checkDebugLogging()
                true
            }
            else -> {
                // Setting null ensures that a location stored by an earlier state is not carried
                // forward.
                activity.configLazy.value.location = null
                val logger = HyperLogger.getInstance()
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    resolveTag(),
                    " - eeff7c344e00182625c9c8f4193af5528ff03defe2272076aa17bc918e1e5929 ",
                    logger,
                    HyperLogger.Level.DEBUG,
                )
                checkDebugLogging()
                // The result is true here as well, so callers must check the config's location to
                // know whether coordinates were stored.
                true
            }
        }
    }

    // Caller class name without anonymous-class suffixes, cut to 23 chars before API 26
    private fun resolveTag(): String {
        // The tag is derived from the first stack frame, for example "x.y.LocationUpdateCollector"
        // becomes "LocationUpdateCollector". If no frame exists, the builder's canonical name or
        // "N/A" is used.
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
        // Package lookup failures collapse to an empty string, so the inner branch is skipped.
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
