package co.belrabex.hyperkyc.ui.face.detector

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.CoroutineScope

internal class FaceDetectorSelfTest(private val detectorHolder: FaceDetectionProcessor) {

    // Scope the test runs in; its class name is the fallback log tag
    var scope: CoroutineScope? = null

    /**
     * Returns true only if one detection on a blank bitmap completes; any Throwable, including
     * NoClassDefFoundError, gives false.
     */
    suspend fun selfTest(): Boolean {
        // Create a dummy bitmap
        val mockBitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val result = runCatching<Boolean> {
            val dummyImage = InputImage.fromBitmap(mockBitmap, 0)
            // Run the detector once to check that ML Kit is usable
            Tasks.await(
                detectorHolder
                    .detector
                    .value
                    .process(dummyImage)
            )

            // Reached only after detection returned without throwing, so this debug line marks
            // success.
            HyperLogger.getInstance().log(
                HyperLogger.Level.DEBUG,
                logTag(Throwable().stackTrace.firstOrNull()) + " - fd1f01ce3fb1f297b529748ec1a6e800ca934cdce2f0c03c6fc85b6e9dc30709 "
            )
            if (!FeatureFlags.lazyFalse) {
                // An unresolved package name is "", which fails the contains check below.
                val packageName = packageName()
                // Only the tag is computed for internal packages; nothing is logged
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    logTag(Throwable().stackTrace.firstOrNull())
                }
            }
            // Return true if everything works
            return@runCatching true
        }.onFailure { error ->
            if (error is NoClassDefFoundError) {
                // NoClassDefFoundError gets its own message so it can be told apart from other
                // detection failures.
                val logger = HyperLogger.getInstance()
                val tag = logTag(StackTraces.firstStackTraceElement("getStackTrace(...)"))
                LogUtil.logMessage(
                    StringBuilder().append(tag)
                        .append(" - 7fe49428480853a9f16e0c7b2be9bd8bf8c19fd73ff074f7f5f93b749b4bcd34 "),
                    error.localizedMessage?.let { "\n$it" } ?: "",
                    logger,
                    HyperLogger.Level.ERROR
                )
                FeatureFlags.lazyFalse
                val packageName = packageName()
                // Only the tag and message are computed for internal packages; nothing is logged
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    logTag(StackTraces.firstStackTraceElement("getStackTrace(...)"))
                    error.localizedMessage?.let { "\n$it" }
                }
            } else {
                val logger = HyperLogger.getInstance()
                val tag = logTag(StackTraces.firstStackTraceElement("getStackTrace(...)"))
                LogUtil.logMessage(
                    StringBuilder().append(tag)
                        .append(" - 43491e4ffe6795a5cbe4026f0cf16e38d385f61f58f95f83dd25c82c2e8aeefd "),
                    error.localizedMessage?.let { "\n$it" } ?: "",
                    logger,
                    HyperLogger.Level.ERROR
                )
                FeatureFlags.lazyFalse
                val packageName = packageName()
                // Only the tag and message are computed for internal packages; nothing is logged
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    logTag(StackTraces.firstStackTraceElement("getStackTrace(...)"))
                    error.localizedMessage?.let { "\n$it" }
                }
            }
        }

        // Every failure caught above maps to false.
        val returnValue = result.getOrDefault(false)
        // Always reached, because runCatching does not rethrow, so the bitmap is freed on both
        // paths and only after detection has finished with it.
        mockBitmap.recycle()

        return returnValue
    }

    // Simple class name of the frame (or of the scope), without anonymous-class suffixes,
    // cut to 23 characters before API 26
    private fun logTag(element: StackTraceElement?): String {
        // Without a frame, falls back to the scope's class name, then to "N/A".
        var tag = element?.className?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android logging before API 26 rejects tags over 23 characters, so a 30-character name
        // keeps only its first 23.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag.substring(0, 23)
        } else {
            tag
        }
    }

    // Package name of the running application, or "" if it cannot be resolved
    private fun packageName(): String =
        runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
}
