/*
 * Takes a snapshot of holder.injectionGuard.store and then works out a caller class name to use as
 * a log tag. It logs a fixed DEBUG message through HyperLogger under that tag. The snapshot is
 * read before any logging and is returned unchanged on both exit paths.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class CallerTagLogCoroutine(private val scope: CoroutineScope?, private val tag: String, private val holder: FaceDetectionPipeline) {
    suspend fun invoke() : FrameDiffData {
        val result = holder.injectionGuard.store.snapshot()
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag falls back from the first stack frame's simple class name to the scope's
        // canonical class name, and then to "N/A" when the scope is also null.
        var calleeTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName ?: "N/A"
        // Every match of anonymousClass is removed from the tag, not just the first.
        val matcher = ClassNamePatterns.anonymousClass.matcher(calleeTag)
        if (matcher.find()) {
            calleeTag = matcher.replaceAll("")
        }
        // Android rejects log tags longer than 23 characters before API 26, so on those versions a
        // 30-character name is cut to its first 23 characters.
        if (calleeTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            calleeTag = calleeTag.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder, calleeTag, " - a5f2b7bcda2ea2c451a8689ac0de19b7b62bc150a6389121f9a27e4788161776 ", logger, level)
        // When this flag is true, the snapshot is returned right after logging and the
        // package-name check below is skipped.
        if (FeatureFlags.lazyFalse) {
            return result
        }
        // Any failure in the reflective lookup is caught and gives the default instead of throwing
        // out of invoke.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // The tag is resolved again here but not used further
            var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: scope?.javaClass?.canonicalName ?: "N/A"
            val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
            if (logcatMatcher.find()) {
                logcatTag = logcatMatcher.replaceAll("")
            }
            if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                logcatTag = logcatTag.substring(0, 23)
            }
        }
        return result
    }
}
