/*
 * Clears the activity's retry-store entry for the message, then writes a debug log line through
 * HyperLogger. The line starts with a tag taken from the calling stack frame's class name: the
 * package is stripped, a fallback name is used if no frame is found, anonymous-class parts are
 * removed, and the tag is shortened on older Android releases. The message text follows the tag.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.StringConcatUtil
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class MessageLogLambda(
    private val activity: HKWebCoreActivity,
    private val message: String,
) {
    suspend fun run(scope: CoroutineScope) {
        // The raw message goes to the retry store before any logging; the store decides whether
        // anything is cleared.
        activity.retryAttemptStore.value.clearIfTransactionMatches(message)

        val level = HyperLogger.Level.DEBUG
        val builder = StringBuilder()
        val elementWithException = StackTraces.firstStackTraceElement("getStackTrace(...)")
        // Keeps only the text after the last dot, e.g. a.b.Outer becomes Outer; null when no frame
        // was found, which selects the scope's class name or N/A instead.
        val simpleClassName = elementWithException?.className?.substringAfterLast('.')
        val className =
            simpleClassName ?: (scope.javaClass.canonicalName ?: "N/A")
        // Every match of the anonymous-class pattern is removed; a name with no match is used
        // unchanged.
        val matcher = ClassNamePatterns.anonymousClass.matcher(className)
        val tag = (if (matcher.find()) matcher.replaceAll("") else className).let {
            // Below Android O (API 26), tags longer than 23 characters are cut to their first 23,
            // e.g. a 30-character name loses its last 7; from O on the full name is kept.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && it.length > 23) it.take(23) else it
        }
        builder.append(tag).append(" - ")

        // When concat returns null, the text "null " is logged in place of the prefixed message.
        MessageLogUtil.logMessage(
            builder,
            StringConcatUtil.concat(
                "cc347be353c77c859fe4761b24ea11dcc3c29c0f76c358af413937dfc5162adb",
                message
            ) ?: "null ",
            " ", HyperLogger.getInstance(), level
        )

        if (!FeatureFlags.lazyFalse) {
            // Reads the host package name by reflection; any failure, including a missing class or
            // method or a null result failing the cast, yields an empty string, which fails the
            // package check below.
            val packageName = try {
                (Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            } catch (_: Throwable) {
                ""
            }
            if (FeatureFlags.lazyInverse) {
                // Both the internal flag and a co.belrabex host package are required.
                if (packageName.contains("co.belrabex")) {
                    // Builds the tag a second time from a fresh stack lookup, using the same steps
                    // as above.
                    val internalElement = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    val internalSimpleClassName = internalElement?.className?.substringAfterLast('.')
                    val internalClassName =
                        internalSimpleClassName ?: (scope.javaClass.canonicalName ?: "N/A")
                    val internalMatcher = ClassNamePatterns.anonymousClass.matcher(internalClassName)
                    val internalTag =
                        (if (internalMatcher.find()) internalMatcher.replaceAll("") else internalClassName).let {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && it.length > 23) it.take(
                                23
                            ) else it
                        }
                }
            }
        }
    }
}
