/*
 * Waits for the engine's face detector to become ready, and when it does not, logs a debug message
 * and puts the engine's camera state into an Error. That Error carries code 129,
 * CAMERA_START_FAILED and a retry message shown to the user. A ready detector leaves the state
 * untouched. The log tag comes from logTagFor, and packageTag may compute it again depending on
 * FeatureFlags.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.CameraErrorCode
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.face.capture.models.FaceCameraState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class DetectorAvailabilityCheck(private val owner: FaceCameraEngine) {

    suspend operator fun invoke(scope: CoroutineScope?) {
        // The engine's awaitDetectorReady suspends until the detector reports its status; false
        // means it is unavailable.
        if (!owner.awaitDetectorReady()) {
            MessageLogUtil.logMessage(
                StringBuilder(),
                logTagFor(scope),
                " - 25c52d2414bda1ef952632829cfa91eb3ca77a219447dd0551122dec00b9de9e3c75fbe86dc9d3344b4ad696995391838d8d337b5ca6bb1a6846f80c53205e944 ",
                HyperLogger.getInstance(),
                HyperLogger.Level.DEBUG
            )
            // packageTag runs here only when lazyFalse is false.
            if (!FeatureFlags.lazyFalse) {
                packageTag(scope)
            }
            // Setting this value makes the error visible to whatever observes cameraState; the
            // last argument carries no cause.
            owner.cameraState.value = FaceCameraState.Error(
                129,
                CameraErrorCode.CAMERA_START_FAILED,
                "Detector not available. Please try again after sometime.",
                null
            )
        }
    }

    private fun packageTag(scope: CoroutineScope?) {
        // AppGlobals is reached by reflection, so no Context is needed.
        val pkg = runCatching {
            val appGlobals = Class.forName("android.app.AppGlobals")
            val getInitialApplication = appGlobals.getMethod("getInitialApplication")
            val app = getInitialApplication.invoke(null) as Application
            app.packageName
        }.getOrElse { "" }
        // Returns early unless lazyFalse is true and the package name contains "co.belrabex";
        // failed reflection yields an empty name.
        if (!FeatureFlags.lazyInverse) return
        if (!pkg.contains("co.belrabex")) return
        // The tag is computed but not used.
        logTagFor(scope)
    }

    /**
     * Takes the first stack frame's simple class name, else the scope's canonical class name, else
     * "N/A", and strips every match of anonymousClass.
     */
    private fun logTagFor(scope: CoroutineScope?): String {
        var tag = StackTraces
            .firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // On API below 26 tags longer than 23 characters are cut to 23, the platform's old tag
        // limit.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }
}
