/*
 * Runs face detection on one camera frame, logs the outcome at DEBUG level, then returns the
 * detector's result. The frame's bitmap and rotation go to the pipeline's detector. Whether that
 * result is null picks the phrase in the log message. The log tag is the caller's simple class
 * name from the first stack trace element, else the scope's canonical class name, else "N/A".
 * Matches of the anonymous-class pattern are removed from it. A second block, gated by feature
 * flags and the app's package name, rebuilds the same tag and message.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.CoroutineScope

internal suspend fun faceDetectAction(
    scope: CoroutineScope?,
    tag: String,
    detector: FaceDetectionPipeline,
    frame: CameraCapture
): Face? {
    val bitmap = frame.bitmap
    val rotation = frame.rotation
    // A null result is logged as "No face" and returned unchanged to the caller.
    val faces = detector.detector.detectInBitmap(bitmap, rotation)

    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    // Log tag: caller's simple class name, else the scope's class name
    var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: scope?.javaClass?.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
    if (matcher.find()) {
        logTag = matcher.replaceAll("")
    }
    // Cutting applies only below API 26, the platform's 23-character tag limit; for example, a
    // 30-character tag keeps its first 23 characters there, while on API 26 and later it stays
    // whole.
    if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
        logTag = logTag.substring(0, 23)
    }
    // The message is a fixed prefix, the face phrase, a fixed infix and the rotation as text;
    // rotation 90 ends the message with "90".
    val message = "aafb50558349d57a753fc34f3fc8f817b3125bd576fee60dad05b16467c9828d" +
        (if (faces != null) "Face found" else "No face") +
        "4ed942cb01357fc091f49c745f4ad6c3ea0ea0e57169c5291e1939ea47ab364e" + rotation
    // The builder already holds the tag and the " - " separator when it is passed along with the
    // message.
    MessageLogUtil.logMessage(builder.append(logTag).append(" - "), message, " ", logger, level)

    // The block runs only when lazyFalse is false.
    if (!FeatureFlags.lazyFalse) {
        // The package name comes from the initial Application, reached by reflection on
        // AppGlobals; any failure becomes an empty string.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        // This branch runs only when local logs are enabled, not suppressed, and the package name
        // contains co.belrabex.
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // The local log line is built here but not emitted
            var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: scope?.javaClass?.canonicalName
                ?: "N/A"
            val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
            if (localMatcher.find()) {
                localTag = localMatcher.replaceAll("")
            }
            if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                localTag = localTag.substring(0, 23)
            }
            val localMessage = "aafb50558349d57a753fc34f3fc8f817b3125bd576fee60dad05b16467c9828d" +
                (if (faces != null) "Face found" else "No face") +
                "4ed942cb01357fc091f49c745f4ad6c3ea0ea0e57169c5291e1939ea47ab364e" + rotation
        }
    }
    // The result does not depend on which logging branches ran.
    return faces
}
