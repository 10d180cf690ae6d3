/*
 * Tells the activity's retry store that no face was present for the current transaction, then logs
 * the transaction id at debug level. The log tag comes from the calling stack frame's class name
 * with its package stripped. If no frame is found, the scope's class name or N/A is used,
 * anonymous-class parts are removed, and tags are cut to 23 characters below Android O.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class TransactionLogLambda(
    private val activity: HKWebCoreActivity,
) {
    suspend fun run(scope: CoroutineScope) {
        // The store is updated before any logging, using the transaction id read from the current
        // config.
        activity.retryAttemptStore.value.markFaceNotPresent(activity.getHyperKycConfig().transactionId)

        val level = HyperLogger.Level.DEBUG
        val builder = StringBuilder()
        val elementWithException = StackTraces.firstStackTraceElement("getStackTrace(...)")
        // Text after the last dot, e.g. a.b.Outer gives Outer; null when no stack frame was found.
        val simpleClassName = elementWithException?.className?.substringAfterLast('.')
        val className =
            simpleClassName ?: (scope.javaClass.canonicalName ?: "N/A")
        val matcher = ClassNamePatterns.anonymousClass.matcher(className)
        // For example, a 40-character name on an API 25 device becomes its first 23 characters; on
        // API 26 and later it is kept whole.
        val tag = (if (matcher.find()) matcher.replaceAll("") else className).let {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && it.length > 23) it.take(23) else it
        }
        builder.append(tag).append(" - ")

        MessageLogUtil.logMessage(
            builder,
            "3d0d90bc37cfaf695ce8a9c6656ada919464473740578681dd87adcdb46510f8" + activity.getHyperKycConfig().transactionId,
            " ", HyperLogger.getInstance(), level
        )

        if (!FeatureFlags.lazyFalse) {
            // Any reflection failure, including a null application failing the cast, gives an
            // empty name, so the package check below does not pass.
            val packageName = try {
                (Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            } catch (_: Throwable) {
                ""
            }
            if (FeatureFlags.lazyInverse) {
                // Internal logging needs both the flag and a host package under co.belrabex.
                if (packageName.contains("co.belrabex")) {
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
                    activity.getHyperKycConfig().transactionId
                }
            }
        }
    }
}
