/*
 * Produces a suspending block that waits delayMillis, writes a DEBUG entry through MessageLogUtil
 * and then makes the face progress overlay invisible. The log tag is the simple class name of the
 * first stack element StackTraces reports, falling back to the receiver's canonical name and then
 * "N/A". Any text that ClassNamePatterns.anonymousClass matches is then stripped from the tag. The
 * hide runs only after the delay and the logging, so cancelling the coroutine during the delay
 * leaves the overlay visible.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The block does not start itself; because it ends by changing a view, the caller must run it in a
 * scope on the main thread.
 */
internal fun FaceCaptureView.delayedHideCoroutine(delayMillis: Long): suspend CoroutineScope.() -> Unit = {
    delay(delayMillis)
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: this.javaClass.canonicalName ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        // Every match of ClassNamePatterns.anonymousClass is removed; with no match the tag is unchanged.
        tag = matcher.replaceAll("")
    }
    // Older Android versions limit log tags to 23 characters
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        // Example: a 30-character tag on API 25 keeps its first 23 characters, while on API 26 or
        // later it stays whole.
        tag = tag.substring(0, 23)
    }
    MessageLogUtil.logMessage(
        builder.append(tag).append(" - "),
        "fdfd39bb1ea08c3555ad539910637e5b01d242b47088f7d651193f637b41896f${delayMillis}f785c3ce1d580c8f22c1db8a14cf1268e44279ff5d461361dbbfaf19e8b11578",
        " ",
        logger,
        level
    )
    if (!FeatureFlags.lazyFalse) {
        // Reads the host package name by reflection on AppGlobals; a failed lookup gives the
        // default instead of throwing.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        // Entered only when FeatureFlags.lazyInverse is true and the package name contains
        // co.belrabex.
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // Logcat tag and message, built the same way but not used further
            var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: this.javaClass.canonicalName ?: "N/A"
            val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
            if (logcatMatcher.find()) {
                logcatTag = logcatMatcher.replaceAll("")
            }
            if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                logcatTag.substring(0, 23)
            }
            "fdfd39bb1ea08c3555ad539910637e5b01d242b47088f7d651193f637b41896f${delayMillis}f785c3ce1d580c8f22c1db8a14cf1268e44279ff5d461361dbbfaf19e8b11578"
        }
    }
    binding.faceProgressOverlay.root.visibility = View.INVISIBLE
}
