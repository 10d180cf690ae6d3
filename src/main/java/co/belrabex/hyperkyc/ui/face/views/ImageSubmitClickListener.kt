/*
 * Handles a tap on the image-submit control of a FaceReviewView. Every tap first logs a DEBUG
 * message through HyperLogger. Then, if the view reports isBusy, it logs a second message and
 * stops. Otherwise it disables the tapped view and passes FaceEvent.ImageSubmitted to the view's
 * viewModel. Each log tag is built the same way: the simple class name from the first stack-trace
 * element, falling back to FaceReviewView's canonical name and then to "N/A". Because the class
 * implements Function1<View, Unit>, an instance can be passed wherever a Kotlin (View) -> Unit
 * click callback is expected.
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
 * compositeView provides both the isBusy check and the viewModel that receives the event. The
 * listener keeps no state between taps, so one instance can handle repeated clicks.
 */
internal class ImageSubmitClickListener(val compositeView: FaceReviewView) : Function1<View, Unit> {
    override fun invoke(view: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Tag from the calling class, cut to the 23-character limit of older Android versions
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: (if (compositeView != null) FaceReviewView::class.java.canonicalName else null)
            ?: "N/A"
        // The part matched by anonymousClass is removed before the length check, so the
        // 23-character cut applies to the shortened name.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // For example, a 30-character tag on SDK 25 keeps only its first 23 characters, while on
        // SDK 26 or later the full 30 characters are kept.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // This message is logged on every tap, before the busy check, so it appears whether or not
        // the event is later sent.
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - aa9b0d61e604e9d0f38177950e29f6985f3500faff2aeaf77fe5ebadf66f6186 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // runCatching turns any failure in this reflective lookup into an empty string,
            // including a missing class or method and a result that is not an Application.
            val packageName: String? = runCatching {
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse) {
                // Local logging only runs inside packages whose name contains co.belrabex, and
                // the empty fallback name does not match.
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
        // While the view reports busy, the tap only logs and returns. The event is not sent and
        // the view stays enabled, so taps made during work are dropped rather than queued.
        if (this.compositeView.isBusy) {
            val busyLevel = HyperLogger.Level.DEBUG
            val busyLogger = HyperLogger.getInstance()
            val busyBuilder = StringBuilder()
            // Unlike the first tag, this fallback uses FaceReviewView's canonical name without the
            // compositeView null check. The rest of the tag steps match the earlier ones.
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
            // RetryCaptureClickListener logs this same busy message text, so the message alone
            // does not tell which of the two controls was tapped.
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
            // The view is disabled before the event is handed over. A disabled Android view does
            // not deliver further clicks, so repeated taps cannot submit the image twice unless
            // other code enables the view again.
            view.isEnabled = false
            this.compositeView.viewModel.handleEvent(FaceEvent.ImageSubmitted)
        }
    }
}
