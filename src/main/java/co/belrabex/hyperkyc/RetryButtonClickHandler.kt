/*
 * Handles taps on the selfie retake screen's retry button. Each tap writes a debug log line.
 * Unless the presenter is busy, it then records an analytics event, disables the tapped view and
 * sends a RetryCapture event to the presenter's view model.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperkyc.ui.face.models.FaceEvent

internal class RetryButtonClickHandler(
    val presenter: RetakeScreen,
) : Function1<View, Unit> {

    override fun invoke(view: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag comes from the stack element's simple class name, falling back to RetakeScreen's
        // canonical name and then to "N/A". Matches of the anonymous-class pattern are stripped
        // from it.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: RetakeScreen::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Tags longer than 23 characters are rejected before API 26
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - 886bc82ae5e51316e064d2ad580445c4cebe64d4e95125a4308bbfb013136d04 ",
            logger,
            level,
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: RetakeScreen::class.java.canonicalName
                    ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag = logcatTag.substring(0, 23)
                }
            }
        }

        // The log line is written even for taps that are ignored here while the presenter is busy.
        if (presenter.isBusy) return
        val analytics = presenter.viewModel.analyticsTracker
        val attemptNumber = presenter.state.attemptNumber
        // timeSpent is the number of milliseconds since the tracker's session start: a start of
        // 10000 and a tap at 14500 give 4500.
        analytics.trackEvent(
            "Selfie - Retake Screen Retake Button Clicked",
            "timeSpent" to (System.currentTimeMillis() - analytics.sessionStartMillis),
            "numberOfFaceRetryAttempts" to attemptNumber,
        )
        // Disabling the view before sending the event keeps a second tap from queuing another
        // retry.
        view.isEnabled = false
        presenter.viewModel.handleEvent(FaceEvent.RetryCapture)
    }
}
