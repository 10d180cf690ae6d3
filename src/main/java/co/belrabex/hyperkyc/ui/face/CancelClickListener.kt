/*
 * Handles a tap on the top bar's cancel control. It writes one DEBUG log entry tagged with the
 * calling class's simple name, then sends FaceEvent.UserCancelled to the fragment's face view
 * model. The log step comes before the event, so the entry is written before any state change the
 * event causes.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.TopBarBinding
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperlogger.HyperLogger

/**
 * Click listener for cancel action.
 */
internal class CancelClickListener(
    private val topBarBinding: TopBarBinding?,
    private val fragment: FaceFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the part after the last dot of the class name of the first frame StackTraces
        // reports, so a.b.CancelClickListener becomes CancelClickListener. With no frame, it uses
        // TopBarBinding's canonical name when a binding was passed, and N/A otherwise.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: topBarBinding?.let { TopBarBinding::class.java.canonicalName }
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Before API 26, Android rejects log tags longer than 23 characters, so a 30-character tag
        // keeps only characters 0 to 22 there.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - b0bda554b03742a0970bdea11b7891c0496cdec623d3844339f5dbb3f1b5ea36 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // Reads the app's package name by reflection on AppGlobals. Any failure in lookup,
            // invocation or cast gives an empty string, and an empty string contains no prefix.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse) {
                if (packageName.contains("co.belrabex")) {
                    // Tag is computed here but not logged
                    var innerTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className
                        ?.substringAfterLast('.')
                        ?: topBarBinding?.let { TopBarBinding::class.java.canonicalName }
                        ?: "N/A"
                    val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                    if (innerMatcher.find()) {
                        innerTag = innerMatcher.replaceAll("")
                    }
                    if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        innerTag.substring(0, 23)
                    }
                }
            }
        }
        // Sent whatever the flag checks above decide; the view model handles the cancellation.
        fragment.faceViewModel.value.handleEvent(FaceEvent.UserCancelled)
    }
}
