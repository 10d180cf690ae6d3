/*
 * Turns each face capture UI state into screen updates and holds the debug logging helpers that
 * both collectors use. logDebug and logDebugLine take their tag from the stack element that
 * StackTraces returns. If there is none, they use the fallback lambda, or "N/A" when that also
 * gives nothing. They strip the anonymous-class pattern from the tag, shorten it on older Android
 * and pass it to MessageLogUtil at DEBUG level. The collector maps idle, detecting, capturing,
 * completed, auto-capture, timeout, capture-completed and error states onto the status text,
 * cutout status, capture enabling and loader.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ActionDialogHelper
import co.belrabex.hyperkyc.FaceStatus
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import co.belrabex.hyperkyc.ui.face.models.FaceCaptureUIState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Tag from the calling class, falling back to the given name, with the cleanup pattern stripped.
private fun resolveLogTag(fallbackTag: () -> String?): String {
    val element = StackTraces.firstStackTraceElement("getStackTrace(...)")
    // Only the simple name after the last dot is kept, so a.b.FaceCaptureView becomes
    // FaceCaptureView. The fallback lambda runs only when no element or class name is found.
    var tag = element?.className?.substringAfterLast('.') ?: fallbackTag() ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        // replaceAll removes every match in the tag, not just the one find located.
        tag = matcher.replaceAll("")
    }
    return tag
}

// Older Android versions limit log tags to 23 characters.
private fun shortenTag(tag: String): String =
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag

// Only resolves the tag again; nothing is written locally.
private fun traceLocally(fallbackTag: () -> String?) {
    // When this flag is set the function returns before any reflection runs.
    if (FeatureFlags.lazyFalse) return
    // If the reflective call or the cast to Application fails, the default is used instead of an
    // exception propagating.
    val packageName = runCatching {
        val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
        (app as Application).packageName
    }.getOrDefault("")
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        // The shortened tag is computed and then discarded.
        shortenTag(resolveLogTag(fallbackTag))
    }
}

/**
 * Appends the tag and " - " to the builder, then logs the message, writing a null message as "null
 * ". The tag is resolved here and again inside traceLocally.
 */
internal fun logDebug(message: String?, fallbackTag: () -> String?) {
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    val tag = shortenTag(resolveLogTag(fallbackTag))
    MessageLogUtil.logMessage(builder.append(tag).append(" - "), message ?: "null ", " ", logger, level)
    traceLocally(fallbackTag)
}

/**
 * Unlike logDebug, this passes the empty builder and the tag as separate arguments. The lines
 * passed in this file already start with " - ".
 */
internal fun logDebugLine(line: String, fallbackTag: () -> String?) {
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    val tag = shortenTag(resolveLogTag(fallbackTag))
    MessageLogUtil.logMessage(builder, tag, line, logger, level)
    traceLocally(fallbackTag)
}

internal class FaceCaptureStateCollector(
    private val scope: CoroutineScope,
    private val host: FaceCaptureView,
) : FlowCollector<FaceCaptureUIState> {
    override suspend fun emit(state: FaceCaptureUIState) {
        // Each state is logged twice, once with the scope's class and once with FaceCaptureView as
        // the fallback tag.
        logDebug("0142f5d3ea9005eab9055f78b4a2d6e9cf2d5ba54b822e22fc94afeb26886ac8$state") { scope.javaClass.canonicalName }
        logDebug("4e3653c66fbd2d9379fb94038070b6fa86c30491a6235ed02b8d2388104bc3de$state") { FaceCaptureView::class.java.canonicalName }
        when (state) {
            FaceCaptureUIState.Idle -> {
                // Idle disables capture and resets the cutout to neutral.
                host.setCaptureEnabled(false)
                host.binding.cutoutOverlay.status = FaceStatus.NEUTRAL
            }
            is FaceCaptureUIState.Detecting -> {
                logDebug("4a65ebd7037444a3af4a1bd2f421107d153ad0256d3be0819c3039167008b303${state.detectionState}") { FaceCaptureView::class.java.canonicalName }
                host.binding.tvStatus.text = state.statusText
                // FaceDetected shows SUCCESS and FaceDisabled shows NEUTRAL. Every other detection
                // state shows ERROR.
                host.binding.cutoutOverlay.status =
                    when (state.detectionState) {
                        is FaceDetectState.FaceDetected -> FaceStatus.SUCCESS
                        is FaceDetectState.FaceDisabled -> FaceStatus.NEUTRAL
                        else -> FaceStatus.ERROR
                    }
                // Capture is enabled in exactly the two detection states that are not shown as
                // ERROR, so the capture control agrees with the cutout colour.
                host.setCaptureEnabled(
                    state.detectionState is FaceDetectState.FaceDetected ||
                        state.detectionState is FaceDetectState.FaceDisabled,
                )
            }
            // Capturing shows the loader, and Completed hides it again.
            FaceCaptureUIState.Capturing -> host.showLoader()
            is FaceCaptureUIState.Completed -> host.hideLoader()
            FaceCaptureUIState.AutoCapture -> {
                host.binding.tvStatus.text =
                    host.viewModel.statusTexts.value.autoCaptureText
            }
            // Timing out marks the cutout as an error and opens a dialog that the user cannot
            // cancel. It closes only through its positive button, whose action is supplied by the
            // host.
            FaceCaptureUIState.TimedOut -> {
                logDebugLine(" - b61b973b501edf9d44ff099b6f635bc8839d3b19c2b65547054dd4e8575ca4d2 ") { FaceCaptureView::class.java.canonicalName }
                host.binding.cutoutOverlay.status = FaceStatus.ERROR
                // The dialog is built with the context of contentLayout.
                val ctx = host.binding.contentLayout.context
                val dialog = ActionDialogHelper(ctx)
                dialog.titleResId = R.string.hk_face_timeout_title
                dialog.messageResId = R.string.hk_face_timeout_message
                dialog.positiveButtonResId = R.string.hk_face_timeout_ok
                dialog.positiveListener = host.timeoutDialogDismissAction()
                dialog.cancelable = false
                dialog.show()
            }
            is FaceCaptureUIState.CaptureCompleted -> {
                logDebugLine(" - f5d5d57d55894d67b3659df36cf034aeceba204c05e047a8b024c3f56b74f3f0 ") { FaceCaptureView::class.java.canonicalName }
                // CaptureCompleted hides the loader in the same way as Completed, but it also logs
                // a line first.
                host.hideLoader()
            }
            is FaceCaptureUIState.Error -> logDebug("b937c71724b823274cf2b487c307d259a92b33cdf486d35c8e0e8d79830d4556${state.message}") { FaceCaptureView::class.java.canonicalName }
            else -> Unit
        }
    }
}
