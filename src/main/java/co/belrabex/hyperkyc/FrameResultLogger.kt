/*
 * Fetches the next frame result from the pipeline's media extractor, logs its zip file path and
 * metrics at DEBUG level through HyperLogger, and returns the same result unchanged. The message
 * is prefixed by a tag that logTag takes from the current stack frame, after stripping any
 * anonymous-class match and, below Android O, shortening it to 23 characters.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class FrameResultLogger(
    private val tag: String,
    private val provider: FaceDetectionPipeline,
) {
    suspend fun run(scope: CoroutineScope): FrameExtractorResult {
        // The frame is fetched before any logging, so the message can describe it, and the result
        // is returned as is.
        val result = provider.mediaExtractor.nextFrame()
        // A null zipFile is written as the literal NULL, so the message is still built when no zip
        // was produced.
        val message = StringBuilder()
            .append(logTag(scope))
            .append(" - ")
            .append(
                StringBuilder()
                    .append("dc9bc49587d4908f8d47e07488b821b5789a6fc1e012a97462241e518cdbd0e7")
                    .append(result.zipFile?.absolutePath ?: "NULL")
                    .append("2e55a0d77ac16c4d3a657421262fa56c10ae0e48ef2293cd29c79bfca934edd9")
                    .append(result.metrics)
                    .toString(),
            )
            .append(" ")
            .toString()
        HyperLogger.getInstance().log(HyperLogger.Level.DEBUG, message)
        // This extra path runs only in non-release builds, with debug logging on and a package
        // name containing "co.belrabex".
        if (!FeatureFlags.lazyFalse) {
            // A failure in any reflective step gives an empty package name instead of an
            // exception.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag(scope)
                StringBuilder()
                    .append("dc9bc49587d4908f8d47e07488b821b5789a6fc1e012a97462241e518cdbd0e7")
                    .append(result.zipFile?.absolutePath ?: "NULL")
                    .append("2e55a0d77ac16c4d3a657421262fa56c10ae0e48ef2293cd29c79bfca934edd9")
                    .append(result.metrics)
                    .toString()
            }
        }
        return result
    }

    private fun logTag(scope: CoroutineScope): String {
        val stackTraceElement = Throwable().stackTrace.firstOrNull()
        var tag = stackTraceElement
            ?.className
            ?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName
            ?: "N/A"
        // Any part of the tag that matches ClassNamePatterns.anonymousClass is removed, so the tag
        // does not carry that part.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // The 23-character cut applies only below Android O, and newer releases keep the full tag.
        if (tag.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
