package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import android.view.ViewGroup
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FaceSession
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FragmentViewBindingProperty
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger

/**
 * Fragment that holds a face capture session and can empty its container view.
 */
class FaceFragment : BaseWebCoreFragment(), KoinComponentHolder {

    private val faceCapture by koinInject<BaseBindingView>()
    private val presenter by viewBinding<FragmentViewBindingProperty>()
    var session: FaceSession? = null

    /**
     * Logs a debug line, removes every child of the binding's container, then logs a second line,
     * so the two messages mark the point before and after the views are cleared.
     */
    fun logAndClearViews() {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.Companion.getInstance()
        val builder = StringBuilder()
        // Tag falls back from the caller's simple class name to this class's canonical name, then
        // to "N/A", so it is never null.
        var tag = (StackTraces.firstStackTraceElement("getStackTrace(...)") as StackTraceElement?)
            ?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        // Removes whatever the anonymous-class pattern matches, so the tag stays stable for inner
        // or lambda classes.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android before API 26 rejects log tags longer than 23 characters, so longer tags are cut
        // there.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder, tag, " - d1991b7075f957819cc4473c39c1208100b79375b0440b5f98603f489f4f99b8 ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host application, or "" when it cannot be resolved
            val packageName = runCatching {
                // Reads the host package by reflection. Any failure, such as a missing class or a
                // non-Application result, gives "" and leaves the check below false.
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            // Runs only when both flags allow it and the host package contains the given prefix.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var innerTag = (StackTraces.firstStackTraceElement("getStackTrace(...)") as StackTraceElement?)
                    ?.className?.substringAfterLast('.')
                    ?: FaceFragment::class.java.canonicalName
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

        (requireBinding().container as ViewGroup).removeAllViews()

        // Second log, written after the container has been emptied.
        val level1 = HyperLogger.Level.DEBUG
        val logger1 = HyperLogger.Companion.getInstance()
        val builder1 = StringBuilder()
        var tag1 = (StackTraces.firstStackTraceElement("getStackTrace(...)") as StackTraceElement?)
            ?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        val matcher1 = ClassNamePatterns.anonymousClass.matcher(tag1)
        if (matcher1.find()) {
            tag1 = matcher1.replaceAll("")
        }
        if (tag1.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag1 = tag1.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder1, tag1, " - f47968db26eae03a43c8f01ecc5c613084a81289ce4a863d45513d6c63bf66dc ", logger1, level1)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host application, or "" when it cannot be resolved
            val packageName = runCatching {
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var innerTag = (StackTraces.firstStackTraceElement("getStackTrace(...)") as StackTraceElement?)
                    ?.className?.substringAfterLast('.')
                    ?: FaceFragment::class.java.canonicalName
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

    companion object
}
