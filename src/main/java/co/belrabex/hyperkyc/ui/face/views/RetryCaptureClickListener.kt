/*
 * Handles a tap on the retry control of a FaceReviewView, following the same steps as
 * ImageSubmitClickListener. It differs only in its first log message and in the event it sends.
 * Every tap logs a DEBUG message. A busy view then gets one more log line and nothing else.
 * Otherwise the tapped view is disabled and FaceEvent.RetryCapture goes to the view's viewModel.
 * Tags for all log calls come from the caller's simple class name, falling back to
 * FaceReviewView's canonical name and then "N/A".
 */
package co.belrabex.hyperkyc.ui.face.views

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperlogger.HyperLogger

/**
 * The listener holds only a reference to compositeView and reads its isBusy flag and viewModel at
 * tap time. Any change to those values between taps therefore takes effect on the next click.
 */
internal class RetryCaptureClickListener(val compositeView: FaceReviewView) :
    Function1<View, Unit> {
    override fun invoke(view: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Tag from the calling class, cut to the 23-character limit of older Android versions
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: (if (compositeView != null) FaceReviewView::class.java.canonicalName else null)
            ?: "N/A"
        // anonymousClass is stripped from the class name before truncation, so the limit is
        // measured on the final tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // For example, a 25-character tag on SDK 24 becomes its first 23 characters. On SDK 26 or
        // later, any length is kept as it is.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // This first message is written on every tap, busy or not, and always before the decision
        // below. It gives a record of every retry attempt.
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - 886bc82ae5e51316e064d2ad580445c4cebe64d4e95125a4308bbfb013136d04 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // If the reflective AppGlobals lookup fails for any reason, the package name becomes
            // empty rather than throwing, which then fails the co.belrabex check.
            val packageName: String? = runCatching {
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse) {
                if (packageName!!.contains("co.belrabex")) {
                    var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                        ?: (if (compositeView != null) FaceReviewView::class.java.canonicalName else null)
                        ?: "N/A"
                    val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                    if (localMatcher.find()) {
                        localTag = localMatcher.replaceAll("")
                    }
                    if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        localTag.substring(0, 23)
                    }
                }
            }
        }
        // isBusy decides the whole outcome. When it is true, the retry request is dropped after
        // logging. When it is false, the request is forwarded. No third path exists.
        if (this.compositeView.isBusy) {
            val busyLevel = HyperLogger.Level.DEBUG
            val busyLogger = HyperLogger.getInstance()
            val busyBuilder = StringBuilder()
            // This fallback skips the compositeView null check used for the first tag and goes
            // straight to FaceReviewView's canonical name. The trimming and truncation steps that
            // follow are the same.
            var busyTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: FaceReviewView::class.java.canonicalName
                ?: "N/A"
            val busyMatcher = ClassNamePatterns.anonymousClass.matcher(busyTag)
            if (busyMatcher.find()) {
                busyTag = busyMatcher.replaceAll("")
            }
            if (busyTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                busyTag = busyTag.substring(0, 23)
            }
            // This message text is identical to the busy message in ImageSubmitClickListener, so
            // the two listeners' busy logs differ only by tag.
            MessageLogUtil.logMessage(
                busyBuilder,
                busyTag,
                " - f866632f90b82ed65ef8d4b57d3f227d1c6bee3462ebf62d2c304dcb1528300b ",
                busyLogger,
                busyLevel
            )
            if (!FeatureFlags.lazyFalse) {
                val packageName: String? = runCatching {
                    val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                    (app as Application).packageName
                }.getOrDefault("")
                if (FeatureFlags.lazyInverse) {
                    if (packageName!!.contains("co.belrabex")) {
                        var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                            ?: FaceReviewView::class.java.canonicalName
                            ?: "N/A"
                        val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                        if (localMatcher.find()) {
                            localTag = localMatcher.replaceAll("")
                        }
                        if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                            localTag.substring(0, 23)
                        }
                    }
                }
            }
        } else {
            // Disabling the tapped view first means a second quick tap is not delivered, so
            // RetryCapture reaches the view model once per enabled state of the control.
            view.isEnabled = false
            // The view model receives FaceEvent.RetryCapture only on this non-busy path, and only
            // after the view has been disabled.
            this.compositeView.viewModel.handleEvent(FaceEvent.RetryCapture)
        }
    }
}
