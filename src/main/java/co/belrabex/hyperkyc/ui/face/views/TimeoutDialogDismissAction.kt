package co.belrabex.hyperkyc.ui.face.views

import android.app.AlertDialog
import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperlogger.HyperLogger

/**
 * Returns the timeout dialog's dismiss handler. Logging runs first, then the dialog is dismissed
 * before TimeoutAcknowledged reaches the view model.
 */
internal fun FaceCaptureView.timeoutDialogDismissAction(): (AlertDialog) -> Unit = { dialog ->
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: FaceCaptureView::class.java.canonicalName ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        // Every match of ClassNamePatterns.anonymousClass is removed from the tag; with no match the simple class
        // name is kept as is.
        tag = matcher.replaceAll("")
    }
    // Older Android versions limit log tags to 23 characters
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    MessageLogUtil.logMessage(
        builder,
        tag,
        " - b5c488e57dfd6500a892752bfafdcd0951e94276b6f4bcc7fe9e218bfb907fa9 ",
        logger,
        level
    )
    if (!FeatureFlags.lazyFalse) {
        // Any reflection failure falls back to an empty package name, so the check below fails and
        // the logcat branch is skipped.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        // Runs only when logcat is enabled and the host package name contains co.belrabex.
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // Logcat tag, built the same way but not used further
            var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: FaceCaptureView::class.java.canonicalName ?: "N/A"
            val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
            if (logcatMatcher.find()) {
                logcatTag = logcatMatcher.replaceAll("")
            }
            if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                logcatTag.substring(0, 23)
            }
        }
    }
    dialog.dismiss()
    viewModel.handleEvent(FaceEvent.TimeoutAcknowledged)
}
