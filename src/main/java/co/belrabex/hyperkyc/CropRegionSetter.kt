/*
 * Applies a fixed crop rectangle to a bound camera through CameraX's Camera2 interop. A failure
 * never leaves execute(): it is caught, logged under a tag taken from the call stack, and reported
 * as an event on the camera holder's scope. When camera2Control is null, nothing is applied and
 * nothing is logged.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Build
import androidx.camera.camera2.interop.CaptureRequestOptions
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class CropRegionSetter(
    private val scope: CoroutineScope,
    private val cropRegion: Rect,
    private val cameraHolder: CameraProbeRunner
) {

    fun execute() {
        try {
            val cropRegionOptions = CaptureRequestOptions.Builder()
                .setCaptureRequestOption(CaptureRequest.SCALER_CROP_REGION, cropRegion)
                .build()
            // SCALER_CROP_REGION is read by Camera2 in sensor active-array pixel coordinates. The
            // ?. call skips the whole request when camera2Control is null.
            cameraHolder.cameraView.camera2Control?.setCaptureRequestOptions(cropRegionOptions)
        } catch (e: Throwable) {
            val level = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val logLine = StringBuilder()
            // The tag falls back to the scope's canonical class name when no stack element class
            // is found, and then to N/A.
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: scope.javaClass.canonicalName ?: "N/A"
            // Any part of the tag matched by the anonymousClass pattern is removed.
            val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (tagMatcher.find()) {
                tag = tagMatcher.replaceAll("")
            }
            // Before API 26, Android limits log tags to 23 characters, so a 30-character tag keeps
            // only its first 23.
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            // The line is the tag, a fixed separator, then the exception message on a new line, or
            // nothing when localizedMessage is null.
            LogUtil.logMessage(
                logLine.append(tag)
                    .append(" - CameraProbeRunnerec40429c1a369f8d988691a98024b18a199ca6ac9611d1386e9153e383be0e0d "),
                e.localizedMessage?.let { "\n$it" } ?: "",
                logger,
                level
            )
            FeatureFlags.lazyFalse
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
            }.getOrDefault("")
            // Logcat output needs both the setting and a package name containing "co.belrabex".
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: scope.javaClass.canonicalName ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag = logcatTag.substring(0, 23)
                }
                e.localizedMessage?.let { "\n$it" }
            }
            // The event goes to the holder's scope, not the scope given to this class.
            // errorMessage may be null in the map.
            sendEvent(cameraHolder.scope, "camera unbinding2 failed", mapOf("errorMessage" to e.message))
        }
    }
}
