/*
 * Warms up ML Kit face detection by initializing the ML Kit context and then running one detection
 * over a blank 480x640 bitmap. The coroutine waits up to 5 seconds for that detection. A timeout
 * or an error is logged and sent to analytics as a warmup failure. A success is only logged. The
 * completion listener, not the coroutine, owns the detector and bitmap and releases them whenever
 * the task finishes.
 */
package co.belrabex.hyperkyc.ui.face.detector

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.HyperKycAnalytics
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperlogger.HyperLogger
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

internal object FaceDetectorWarmup {
    suspend fun warmUp(scope: CoroutineScope) {
        try {
            // If initialization throws, the error is logged and the method still goes on to the
            // detection below.
            MlKitContext.initializeIfNeeded(AppContext.appCtx)
        } catch (e: Throwable) {
            val logger = HyperLogger.getInstance()
            LogUtil.logMessage(
                StringBuilder().append(logTag(scope)).append(" - f15b21b3f3be4474141bbb1e2f33b4795ccfccdd8f62c5b04f15819bb7d07ca7 "),
                e.localizedMessage?.let { "\n$it" } ?: "",
                logger,
                HyperLogger.Level.ERROR
            )
            FeatureFlags.lazyFalse
            val packageName = initialPackageName()
            // This branch runs only when FeatureFlags.lazyInverse is true and the package name
            // contains "co.belrabex". A failed lookup returns an empty name, which skips it.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag(scope)
                e.localizedMessage?.let { "\n$it" }
            }
        }
        // A freshly created ARGB_8888 bitmap has all pixels zero, so the detection is expected to
        // find no faces. An empty result still counts as success.
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        // Fast mode with landmarks and classification off keeps the run light. A minimum face size
        // of 0.2 is a fraction of image width: 0.2 × 480 = 96 pixels.
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setMinFaceSize(0.2f)
            .build()
        val detector = FaceDetection.getClient(options)
        val task = detector.process(InputImage.fromBitmap(bitmap, 0))
        // The detector is closed and the bitmap recycled on completion of the task, whether it
        // succeeds or fails. This happens even after the coroutine has stopped waiting because of
        // the timeout.
        task.addOnCompleteListener {
            detector.close()
            bitmap.recycle()
        }
        // withTimeoutOrNull yields null only when 5000 ms pass. runCatching turns a failed task
        // into a failed Result, so null means timeout and a failure Result means error.
        val result = withTimeoutOrNull(5000L) {
            runCatching { task.await() }
        }
        if (result == null) {
            val logger = HyperLogger.getInstance()
            MessageLogUtil.logMessage(
                StringBuilder(),
                logTag(scope),
                " - 066e43b9d8db3461d7c0e391dff6823d0cdc27f65fd68b26f654b9c6280ed463 ",
                logger,
                HyperLogger.Level.DEBUG
            )
            if (!FeatureFlags.lazyFalse) {
                val packageName = initialPackageName()
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    logTag(scope)
                }
            }
            // On timeout the reported latency is the fixed 5000 ms limit, not a measured time.
            HyperKycAnalytics.trackEvent("Selfie - MLKit Model Warmup Failed", hashMapOf("errorType" to "timeout", "latencyMs" to 5000L))
            return
        }
        // Only the failure branch sends analytics. It reports the exception message, or the
        // exception's simple class name when the message is null.
        result.fold(
            onSuccess = { faces ->
                val logger = HyperLogger.getInstance()
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    logTag(scope),
                    " - 1ef65446d2080a7fe8a34ec49ed34fe6aa7b765b9bc779b55ed1f8dffa5db80e ",
                    logger,
                    HyperLogger.Level.DEBUG
                )
                if (!FeatureFlags.lazyFalse) {
                    val packageName = initialPackageName()
                    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                        logTag(scope)
                    }
                }
            },
            onFailure = { e ->
                val logger = HyperLogger.getInstance()
                LogUtil.logMessage(
                    StringBuilder().append(logTag(scope)).append(" - 48bda5e70803063bcf36c89d3b61dbb6b73dea7ade276c752e536b8f3fddb9de "),
                    e.localizedMessage?.let { "\n$it" } ?: "",
                    logger,
                    HyperLogger.Level.ERROR
                )
                FeatureFlags.lazyFalse
                val packageName = initialPackageName()
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    logTag(scope)
                    e.localizedMessage?.let { "\n$it" }
                }
                HyperKycAnalytics.trackEvent("Selfie - MLKit Model Warmup Failed", hashMapOf("errorType" to "error", "errorMessage" to (e.message ?: e::class.java.getSimpleName())))
            }
        )
    }

    // Tag from the calling class, falling back to the scope's class name
    private fun logTag(scope: CoroutineScope): String {
        // The tag is the simple class name of the first stack element. If that is missing, it
        // falls back to the scope's canonical class name. Anonymous and local classes have none,
        // so the result is then "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName
            ?: "N/A"
        // Characters matched by ClassNamePatterns.anonymousClass are stripped from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

    // Package name of the running application, read through the hidden AppGlobals API
    private fun initialPackageName(): String = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
    }.getOrDefault("")
}
