/*
 * Decides whether queued analytics events should be sent now and, if so, logs the count and sends
 * a batch. flush gets a count from the tracker's events queue through handleMap with the given
 * payload. It compares that count with the batch size from remote config and calls sendBatch once
 * the count reaches it. callerTag builds the tag for the debug line logged before the send.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class AnalyticsBatchFlush(
    private val tracker: BatchAnalyticsTracker,
    private val payload: Map<String, Any?>
) {
    suspend fun flush(scope: CoroutineScope) {
        val queueAccess = tracker.eventsQueue
        // handleMap's result is used as a count, so a result that is not a Number throws
        // ClassCastException here.
        val sendLimit = (queueAccess.handleMap(payload) as Number).toInt()
        val session = tracker.session
        val config = session.defaultRemoteConfig.mobileSdkConfig
        val settings = config?.analyticsConfig
        // The threshold is 10 when the remote config, its mobile SDK config, its analytics config
        // or batchSize is null. With that default, 10 queued events send a batch because 10 >= 10,
        // while 9 do not.
        val threshold = settings?.batchSize ?: 10
        if (sendLimit >= threshold) {
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder().append(callerTag(scope)).append(" - ")
            MessageLogUtil.logMessage(
                builder,
                "b1a8c3f90bea4a57a58e20a901b85f8d4fe3978173a1f856811fb5d807bf190b${sendLimit}34134e0f49e27c21a7b87f4b32cdeed8efd1889469bb7885baff2c1f42d9ae84",
                " ", logger, level
            )
            if (!FeatureFlags.lazyFalse) {
                val pkg = try {
                    val clazz = Class.forName("android.app.AppGlobals")
                    val method = clazz.getMethod("getInitialApplication")
                    val app = method.invoke(null) as Application
                    app.packageName
                } catch (ignored: Throwable) {
                    ""
                }
                if (FeatureFlags.lazyInverse) {
                    if (pkg.contains("co.belrabex")) {
                        // Tag and message are built here but not emitted.
                        val tag = callerTag(scope)
                        val message =
                            "b1a8c3f90bea4a57a58e20a901b85f8d4fe3978173a1f856811fb5d807bf190b${sendLimit}34134e0f49e27c21a7b87f4b32cdeed8efd1889469bb7885baff2c1f42d9ae84"
                    }
                }
            }
            tracker.sendBatch()
        }
    }

    // Log tag: caller's simple class name, cleaned and cut to 23 chars before API 26.
    private fun callerTag(scope: CoroutineScope): String {
        // The simple name is the text after the last dot. If the stack lookup or its class name is
        // null, the scope's canonical class name is used instead, then "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
