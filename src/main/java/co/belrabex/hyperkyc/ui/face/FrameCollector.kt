/*
 * Handles each camera frame by recording first-frame milestones, then passing the frame to the
 * detection pipeline. The first-frame flag is a BooleanRef owned by the caller, so it persists
 * beyond one collector. The two analytics flags live on the controller's analytics value, so each
 * of those events fires once per analytics object. Any failure is logged at error level under a
 * stack-derived tag, and the frame is then released.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.CaptureMilestone
import co.belrabex.hyperkyc.CameraFrame
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.MilestoneTracker
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class FrameCollector(
    private val scope: CoroutineScope,
    private val firstFrameSeen: Ref.BooleanRef,
    private val controller: FaceCameraEngine
) : FlowCollector<CameraFrame> {
    override suspend fun emit(frame: CameraFrame) {
        try {
            // Milestone: first frame received on controller processing entry
            val isFirstFrame = !firstFrameSeen.element
            // The flag is set before tracking, so FIRST_FRAME is recorded only once per shared
            // BooleanRef.
            if (isFirstFrame) {
                firstFrameSeen.element = true
                MilestoneTracker.track(CaptureMilestone.FIRST_FRAME)
            }

            // Milestone: first frame received
            val hvAnalytics = controller.analytics.value
            if (!hvAnalytics.firstFrameReceived) {
                hvAnalytics.firstFrameReceived = true
                hvAnalytics.trackEvent("Selfie - Camera First Frame Received")
            }

            // Milestone: first frame sent for face detection processing
            val hvAnalyticsRef = controller.analytics.value
            if (!hvAnalyticsRef.firstFrameSentForProcessing) {
                hvAnalyticsRef.firstFrameSentForProcessing = true
                hvAnalyticsRef.trackEvent("Selfie - Camera First Frame Sent For Processing")
            }

            // On success this collector does not release the frame; here it is released only in
            // the catch block.
            controller.pipeline.handleFrame(frame)
        } catch (t: Throwable) {
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            val tag = logTag(scope)
            // Empty when there is no localized message, otherwise the message on its own line.
            val message = t.localizedMessage?.let { "\n$it" } ?: ""
            LogUtil.logMessage(
                builder.append(tag).append(" - 74a23f4f7cdf390433318939d68a65dd87da33ac3767cc723065163c83fcfbf8 "),
                message,
                logger,
                HyperLogger.Level.ERROR
            )
            // Flag is evaluated but not used here
            FeatureFlags.lazyFalse
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Internal builds: tag and message are built again, without further output
                logTag(scope)
                t.localizedMessage?.let { "\n$it" }
            }
            // Release the frame when it could not be processed
            frame.release()
        }
    }
}

/**
 * The tag comes from the first stack element's simple class name. It falls back to the scope's
 * canonical name, which is null for anonymous or local classes, and then to N/A. For example, a
 * 30-character tag on API 25 is cut to its first 23 characters.
 */
private fun logTag(scope: CoroutineScope): String {
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className?.substringAfterLast('.')
        ?: scope.javaClass.canonicalName
        ?: "N/A"
    // Every match of anonymousClass is removed from the tag.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Tags are limited to 23 characters before API 26
    return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
}
