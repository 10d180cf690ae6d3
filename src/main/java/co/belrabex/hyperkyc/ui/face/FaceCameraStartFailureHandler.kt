package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.CaptureMilestone
import co.belrabex.hyperkyc.CaptureError
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.MilestoneTracker
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Moves the module to a failed state with the given error.
 */
internal class FaceCameraStartFailureHandler(
    private val viewModel: FaceCaptureViewModel,
    private val reason: CaptureError,
) {
    /**
     * Always ends by resetting navigation to Failed with the given reason. Any await, tracking or
     * logging step before it delays that reset.
     */
    suspend fun handle( scope: CoroutineScope) {
        // 1. Wait for the camera controller, if there is one.
        viewModel.cameraController?.awaitCapture()

        // FLOW_COMPLETE is tracked on this failure path too, before the state changes to Failed.
        MilestoneTracker.track(CaptureMilestone.FLOW_COMPLETE)

        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag falls back to the scope's canonical class name, then to "N/A", so it is never
        // null.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26.
        val logTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
        MessageLogUtil.logMessage(
            builder,
            logTag,
            " - 64ced4573a618205af25c5ebbde5ae293eb0cd8051aafc4d8c42e86844c4d655 ",
            logger,
            level,
        )
        if (!FeatureFlags.lazyFalse) {
            // Any reflection failure yields an empty package name, which then fails the contains
            // check below.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            // Runs only when suppressAppCheck is false, appCheckEnabled is true and the host
            // package name contains "co.belrabex".
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag is worked out again here but not used further.
                var innerTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: scope.javaClass.canonicalName ?: "N/A"
                val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                if (innerMatcher.find()) {
                    innerTag = innerMatcher.replaceAll("")
                }
                if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) innerTag.substring(0, 23) else innerTag
            }
        }

        // 2. Move to the Failed state.
        viewModel.navigatorOf().resetTo(FaceModuleState.Failed(reason))
    }
}
