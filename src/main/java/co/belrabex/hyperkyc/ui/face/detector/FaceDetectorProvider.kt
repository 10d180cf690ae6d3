/*
 * Builds the ML Kit face detector and returns it to whoever invokes this provider, since the class
 * is itself a no-argument function returning a FaceDetector. The owner's config picks one of two
 * option sets. Both use a 0.2 minimum face size and no classification. Creation runs inside
 * runCatching. A failure is logged at ERROR level under a tag taken from the stack trace, and the
 * same exception is then rethrown to the caller.
 */
package co.belrabex.hyperkyc.ui.face.detector

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Creates the ML Kit [FaceDetector]. A failure while creating it is logged and then rethrown.
 */
internal class FaceDetectorProvider(
    private val owner: FaceDetectionProcessor
) : () -> FaceDetector {

    override fun invoke(): FaceDetector {
        val result = runCatching {
            // Accurate mode also turns on all landmarks. The fast branch below turns landmarks
            // off.
            if (owner.config.useAccurateDetection()) {
                val options = FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .setMinFaceSize(0.2f)
                    .build()
                FaceDetection.getClient(options)
            } else {
                val options = FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .setMinFaceSize(0.2f)
                    .build()
                FaceDetection.getClient(options)
            }
        }
        result.exceptionOrNull()?.let { error ->
            val level = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val message = StringBuilder()
            // The tag is the simple class name of the first stack element. It falls back to the
            // owner's canonical name, then "N/A".
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: owner.javaClass.canonicalName
                ?: "N/A"
            // Strips anonymous-class suffixes that match the shared pattern, so lambdas log under
            // their enclosing class name.
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Android rejects log tags longer than 23 characters before API 26, so the tag is cut
            // there.
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            // The logged text is the tag, a fixed marker, and the error's localized message on a
            // new line when it has one.
            LogUtil.logMessage(
                message.append(tag)
                    .append(" - d39facd922ee0f9dd7098f985e17e588002a24bacca254525ff69d0a7bce7f2f "),
                error.localizedMessage?.let { "\n$it" } ?: "",
                logger,
                level
            )
            FeatureFlags.lazyFalse
            // Reads the app package name reflectively through AppGlobals. Any failure yields an
            // empty string, which fails the contains check.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are built again here but not used any further
                var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: owner.javaClass.canonicalName
                    ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag.substring(0, 23)
                }
                error.localizedMessage?.let { "\n$it" }
            }
        }
        // On failure this rethrows the original exception. Otherwise it returns the created
        // detector.
        return result.getOrThrow()
    }
}
