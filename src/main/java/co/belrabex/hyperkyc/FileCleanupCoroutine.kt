/*
 * Deletes the event queue's backing file and reports whether it is gone. Any exception is caught
 * and logged through HyperLogger, with a tag built from the call stack or the given scope.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class FileCleanupCoroutine(
    private val scope: CoroutineScope?,
    private val fileHolder: FileEventsQueue,
) {

    /**
     * Returns true when the file was absent or was deleted, and false when delete() reports
     * failure or anything throws, so no exception reaches the caller.
     */
    fun run(): Boolean {
        return kotlin.runCatching {
            if (fileHolder.queueFile.exists()) {
                if (!fileHolder.queueFile.delete()) {
                    return@runCatching false
                }
            }
            return@runCatching true
        }.getOrElse { e ->
            val logLevel = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val logBuilder = StringBuilder()
                .append(getLoggerTag(scope))
                .append(" - 4d19741062870ae6322dcd9b57ffc492b976ba0751dd32eaf81f4ee11f0adb96 ")
            // The logged line is the tag, a fixed marker, and then the exception message on a new
            // line, or nothing when that message is null.
            LogUtil.logMessage(logBuilder, e.localizedMessage?.let { "\n$it" } ?: "", logger, logLevel)
            FeatureFlags.lazyFalse
            // Reads the package name by reflection through AppGlobals; any failure gives an empty
            // string, which fails the package check below.
            val packageName = kotlin.runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                val debugTag = getLoggerTag(scope)
                val debugMessage = e.localizedMessage?.let { "\n$it" } ?: ""
            }
            return@getOrElse false
        }
    }

    // Tag from the calling class name, falling back to the scope's class, capped at 23 chars below API 26
    private fun getLoggerTag(scope: CoroutineScope?): String {
        // Takes the simple class name of the first stack element, then the scope's canonical name,
        // then "N/A" when neither exists.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName
            ?: "N/A"
        // Every match of the anonymous-class pattern is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Example: a 30-character tag on API 25 keeps its first 23 characters, while on API 26 or
        // later it stays whole.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag.substring(0, 23)
        } else {
            tag
        }
    }
}
