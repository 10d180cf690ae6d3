/*
 * Builds a suspending countdown block that reports each remaining second to a CardDetectTimer,
 * writes one debug log line and then reports completion. The caller launches the returned block in
 * a coroutine scope, and the callbacks run in that scope's context.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * With seconds = 3 the block calls onTick(3), onTick(2) and onTick(1) one second apart, then
 * onComplete about three seconds after start. With zero or a negative value no tick fires.
 * Cancelling the scope during a delay means onComplete is never reached.
 */
internal fun countdown(
    seconds: Int,
    callbacks: CardDetectTimer,
): suspend CoroutineScope.() -> Unit = {
    var i = seconds
    while (i > 0) {
        callbacks.onTick(i)
        delay(1000L)
        --i
    }

    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: javaClass.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Tags longer than 23 characters are rejected before API 26
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    MessageLogUtil.logMessage(
        builder,
        tag,
        " - 78bf4741e77fee9986cfd77b8b5a6ca476aa74332e8b32834b8ff55435446025 ",
        logger,
        level,
    )
    if (!FeatureFlags.lazyFalse) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: javaClass.canonicalName
                ?: "N/A"
            val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
            if (logcatMatcher.find()) {
                logcatTag = logcatMatcher.replaceAll("")
            }
            if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                logcatTag = logcatTag.substring(0, 23)
            }
        }
    }

    callbacks.onComplete()
}
