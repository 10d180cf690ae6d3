/*
 * Handles a tap on the top bar's back control. It writes a DEBUG log entry tagged with the calling
 * class's simple name, disables the tapped view, then sends FaceEvent.NavigateBack to the
 * fragment's face view model. It follows the same steps as the cancel listener, except for
 * disabling the view and the event it sends.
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
 * Click listener for navigate back action.
 */
internal class NavigateBackClickListener(
    private val topBarBinding: TopBarBinding?,
    private val fragment: FaceFragment
) : (View) -> Unit {
    override fun invoke(view: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the simple class name of the first reported frame, so
        // a.b.NavigateBackClickListener becomes NavigateBackClickListener. With no frame, it uses
        // TopBarBinding's canonical name when a binding exists, and N/A otherwise.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: topBarBinding?.let { TopBarBinding::class.java.canonicalName }
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android rejects log tags longer than 23 characters before API 26, so the tag keeps its
        // first 23 characters there.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - 63925f35fbcae3c31dd0ba4c2a020bd5bd11d1906e2a370ef1299a2165c96356 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // Gets the package name through AppGlobals by reflection. Any exception gives an empty
            // string, which contains no prefix.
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
        // Disable the button before navigating back
        view.isEnabled = false
        // Because the view was disabled first, further taps on it stop reaching this listener
        // while the navigation is handled. Nothing shown here enables it again.
        fragment.faceViewModel.value.handleEvent(FaceEvent.NavigateBack)
    }
}
