/*
 * Grades live camera frames for a face-capture step by running ML Kit face detection and checking
 * one face against a fixed target rectangle from the config. detectFaces converts the frame and
 * runs the lazily built detector on the IO dispatcher. It passes a single face to
 * evaluateFaceRequirements, which checks position, size, centering and tilt in that order. The
 * checks return a FaceDetectState and publish pixel feedback in faceMetricsFeedback. Frame
 * counters, the width-smoothing buffer and the stable flag live in plain fields across calls with
 * no synchronization. Private helpers at the end log with a tag taken from the calling class.
 */
package co.belrabex.hyperkyc.ui.face.detector

import android.app.Application
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Build
import android.view.Surface
import co.belrabex.hyperkyc.CameraFrame
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FaceDetectorConfig
import co.belrabex.hyperkyc.FaceMetrics
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState.FaceDetected
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState.FaceNotDetected
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState.FaceNotStraight
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState.FaceStayStill
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState.FaceTooClose
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState.FaceTooFar
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState.MultipleFaces
import co.belrabex.hyperlogger.HyperLogger
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal open class FaceDetectionProcessor(internal val config: FaceDetectorConfig) {

    // Created on first use
    internal val detector: Lazy<FaceDetector> = lazy(FaceDetectorProvider(this))

    companion object {
        // One scope is shared by all instances; the SupervisorJob keeps one failed launch from
        // cancelling the others.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val initialized = AtomicBoolean(false)

        /** Suspends until the task completes and wraps its outcome. */
        suspend fun <T> Task<T>.awaitResult(): Result<T> {
            val task = this
            // A failed task makes task.result throw, and runCatching turns that into a failure
            // Result instead of an exception. Cancelling the coroutine does not cancel the task
            // itself.
            return suspendCancellableCoroutine { continuation ->
                task.addOnCompleteListener { continuation.resume(runCatching { task.result }) }
            }
        }

        /**
         * Starts the face detector warm-up exactly once; later calls only log.
         */
        fun initOnce() {
            // compareAndSet lets only the first caller on any thread through; every later call
            // just logs and returns.
            if (!initialized.compareAndSet(false, true)) {
                logDebug("ba881b8787c744d68231224240a53cd516b12fbdc648659efe537391a95efa0b")
                return
            }
            scope.launch {
                // Creating and immediately closing a default client warms the library up in the
                // background; any error is ignored.
                runCatching { FaceDetection.getClient().close() }
            }
        }
    }

    // Loads the detector on the IO dispatcher
    suspend fun detectInBackground() {
        withContext(Dispatchers.IO) {
            // The value is only read to force lazy creation off the main thread.
            detector.value
        }
    }

    suspend fun detectInBitmap(inputBitmap: Bitmap, rotation: Int): Face? {
        val inputImage = InputImage.fromBitmap(inputBitmap, rotation)
        return withContext(Dispatchers.IO) {
            // Returns only the first face, and null both when no face is found and when detection
            // fails, because getOrNull drops the error.
            detector.value.process(inputImage).awaitResult().getOrNull()?.firstOrNull()
        }
    }

    open suspend fun detectFaces(imageProxy: CameraFrame): FaceDetectState {
        // Cleared at the start of each frame so an early return never leaves metrics from an older
        // frame.
        faceMetricsFeedback = null
        // Any display rotation other than 0 rejects the frame and restarts the stable count.
        if (imageProxy.displayRotation != Surface.ROTATION_0) {
            resetFrameCounter()
            return FaceNotDetected
        }

        // A frame without a media image returns early without touching the counters.
        val imageData = imageProxy.imageProxy.image ?: return FaceNotDetected

        val inputImage = InputImage.fromMediaImage(
            /* mediaImage = */ imageData,
            /* rotation = */ imageProxy.rotation
        )

        val inferenceResult = withContext(Dispatchers.IO) {
            // Unlike detectInBitmap, getOrThrow sends detector failures up to the caller.
            detector.value.process(inputImage).awaitResult().getOrThrow()
        }

        // No face or more than one face both restart the stable count before any geometry is
        // checked.
        return when {
           inferenceResult.isEmpty() -> FaceNotDetected.also { resetFrameCounter() }

            inferenceResult.size > 1 -> MultipleFaces.also { resetFrameCounter() }

            else -> evaluateFaceRequirements(inferenceResult.first())
        }
    }

    /**
     * Face width as a fraction of target width, e.g. 180 px in a 600 px target gives 0.3.
     */
    private fun RectF.getNormalizedWidthRatio(frameBounds: RectF): Float {
        return width() / frameBounds.width()
    }

    /**
     * The 5 is only an initial capacity; the five-sample limit is enforced when adding.
     */
    private val widthRatioBuffer = ArrayDeque<Float>(5)


    private fun evaluateFaceRequirements(
        face: Face
    ): FaceDetectState {
        val faceBounds = RectF(face.boundingBox)

        val rawWidthRatio = faceBounds.getNormalizedWidthRatio(frameBounds)

        // Stabilize using a fixed-length ring buffer (avg)
        if (widthRatioBuffer.size >= 5) widthRatioBuffer.removeFirst()
        widthRatioBuffer.addLast(rawWidthRatio)
        // ArrayDeque.average() returns Double, convert to Float for compute in percent
        val stabilizedWidthRatio = widthRatioBuffer.average().toFloat()
        // E.g. samples 0.40, 0.42 and 0.44 average to 0.42, giving 42.
        val stabilizedWidthPercent = (stabilizedWidthRatio * 100).toInt()

        // === TOP SPACE CHECK ===
        if (faceBounds.top - frameBounds.top < faceBounds.height() * 0.3f) {
            resetFrameCounter()
            return FaceNotDetected
        }

        // === WIDTH PADDING CHECK (margin derived from the face width) ===
        val horizontalPadding = faceBounds.width() * 0.15f
        // A 200 px wide face needs 30 px clear on each side of the target.
        if (faceBounds.left < frameBounds.left + horizontalPadding ||
            faceBounds.right > frameBounds.right - horizontalPadding
        ) {
            logDebug("1ba1f9d8c7da5df6b45940f85014fb1ea75208be5f4ab7e53ccd0e6d5f9d0e80")
            resetFrameCounter()
            return FaceNotDetected
        }

        // === CONSOLIDATED FRAME CHECK ===
        val isInsideFrame = faceBounds.left >= frameBounds.left &&
                faceBounds.right <= frameBounds.right &&
                faceBounds.bottom <= frameBounds.bottom &&
                faceBounds.top >= frameBounds.top
        if (!isInsideFrame) {
            resetFrameCounter()
            return FaceNotDetected
        }

        // Entry thresholds apply until the face is stable, exit thresholds afterwards
        val tooFarThreshold = if (faceStable) mode.exitMin else mode.entryMin
        val tooCloseThreshold = if (faceStable) mode.exitMax else mode.entryMax

        // Second and third values turn the active thresholds into pixels, e.g. a 600 px target and
        // a 0.35 threshold give 210. The later copy calls override isFaceCentered and
        // isFaceTilted.
        faceMetricsFeedback = FaceMetrics(
            faceBounds.width().roundToInt(),
            (frameBounds.width() * tooFarThreshold).roundToInt(),
            (frameBounds.width() * tooCloseThreshold).roundToInt(),
            true,
            false
        )

        // Reports a too-far or too-close state only once the same state has arrived five times.
        // Before that it shows FaceStayStill if the face was stable, otherwise FaceNotDetected.
        // lastFrameState changes only here, so passing frames in between do not break the run.
        fun updateLastFrameAndCounter(state: FaceDetectState): FaceDetectState {
            if (state == lastFrameState) {
                sameFrameCount++
            } else {
                lastFrameState = state
                sameFrameCount = 1
            }
            return if (sameFrameCount >= 5) state else {
               if(faceStable) FaceStayStill else FaceNotDetected
            }
        }

        // 1) Too far check
        if (stabilizedWidthRatio < tooFarThreshold) {
            // Runs before faceStable is cleared, so the first miss after stable frames still
            // returns FaceStayStill. Clearing the buffer makes the next average use only new
            // samples.
            val state = updateLastFrameAndCounter(FaceTooFar)
            resetFrameCounter()
            faceStable = false
            widthRatioBuffer.clear()
            return state
        }

        // 2) Too close check
        if (stabilizedWidthRatio > tooCloseThreshold) {
            logDebug(
                "046ed76f67e681a4a74fad5678661bb8c7d60451af98169c36437aa26c247dd4$stabilizedWidthPercent" +
                        "84ee9ab0b3e8fa2f9f6dbfda352398c2894043fe940e3491fb15d7ca7033337c(max=${(tooCloseThreshold * 100).toInt()}%)"
            )
            // Same order as the too-far case: the debounce sees the old stable flag, then the
            // stable flag and the smoothing buffer are cleared.
            val state = updateLastFrameAndCounter(FaceTooClose)
            resetFrameCounter()
            faceStable = false
            widthRatioBuffer.clear()
            return state
        }

        // 3) Center check (an off-center face is told to place the face within the circle)
        if (config.checkFaceCenter) {
            val cx = faceBounds.centerX()
            val cy = faceBounds.centerY()
            val frameCx = frameBounds.centerX()
            val frameCy = frameBounds.centerY()

            val dx = abs(cx - frameCx)
            val dy = abs(cy - frameCy)

            // Allowed offset derived from layout width/height
            val allowedDx = (frameBounds.width() * 0.3f) / 2f
            val allowedDy = (frameBounds.height() * 0.3f) / 2f

            val isOk = dx <= allowedDx && dy <= allowedDy

            if (!isOk) {
                logDebug(
                    "12e43e21f1f3d0cdde03bf3abb6d59cbd328e77dcf44aae8f3da08afe3f423c8$cx" +
                            "d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7$cy" +
                            "321efad7e2dd11a5c20bde4e3a03662694ca9a1568ceaf9e8cf878045235880e$frameCx" +
                            "d03502c43d74a30b936740a9517dc4ea2b2ad7168caa0a774cefe793ce0b33e7$frameCy" +
                            "8c983aa96747e25d3176c3238b8ce27907a1f2cf9cce5f096232e785f8110206offset=($dx,$dy), maxAllowed=($allowedDx,$allowedDy), percent=0.3 => FAILED"
                )
                resetFrameCounter()
                // The metrics were set above, so the safe-call copy always runs here.
                faceMetricsFeedback = faceMetricsFeedback?.copy(isFaceCentered = false)
                return FaceNotDetected
            }
        }

        // 4) Tilt check (optional)
        if (config.checkFaceTilt) {
            // All three head angles share one limit: with a 10 degree limit, a yaw of -12 fails.
            val isTiltOk = abs(face.headEulerAngleX) <= config.faceTiltAngle &&
                    abs(face.headEulerAngleY) <= config.faceTiltAngle &&
                    abs(face.headEulerAngleZ) <= config.faceTiltAngle

            if (!isTiltOk) {
                faceMetricsFeedback = faceMetricsFeedback?.copy(isFaceTilted = true)
                resetFrameCounter()
                return FaceNotStraight
            }
        }
        // We reached a stable detection: count stable frames until the face is reported as detected
        stableFrameCount++
        faceStable = true

        return if(stableFrameCount <= 5) {
            FaceStayStill
        }else {
            FaceDetected
        }

    }

    /**
     * The new thresholds apply from the next frame; counters and the stable flag are left as they
     * are.
     */
    fun setMode(isLenient: Boolean) {
        mode = if (isLenient) FaceDistanceThresholds.LENIENT else FaceDistanceThresholds.DEFAULT
        logDebug("fd241285f4c09258afafa5d617d78c6216128bd9cca53ccaefbe95568ddd3857$isLenient" +"9289f6c5f7f64192f702253f6b2d98d619c32d6a0ff3ed45041c0a47d5921670$mode")
    }


    fun close() {
        logDebug("6715210927cbaa67c20ecf1d794c8ff948e757f3b93b80e497aa7b3e7fa02a93")
        // Reading value creates the detector if it was never used before closing it. Close errors
        // are logged, not thrown.
        runCatching { detector.value.close() }.onFailure {
            logError("99e23730ed6ac4a835c147a55adf841e6bb9b1d6e8f9bb578790f2bf8b806e5e", it)
        }
    }


    private fun resetFrameCounter() {
        // Reset the stable frame count
        stableFrameCount = 0
    }

    private var stableFrameCount: Int = 0
    /**
     * The back camera starts with the lenient thresholds; setMode can change this later.
     */
    private var mode: FaceDistanceThresholds =
        if(config.isBackCamera) FaceDistanceThresholds.LENIENT else FaceDistanceThresholds.DEFAULT
    /**
     * Chooses exit over entry thresholds. Set on every passing frame and cleared only by the
     * too-far and too-close branches.
     */
    private var faceStable = false

    private var lastFrameState: FaceDetectState = FaceNotDetected
    private var sameFrameCount = 0

    var faceMetricsFeedback: FaceMetrics? = null
        private set

    /**
     * Fixed at construction and compared directly with the detector's bounding boxes in every
     * geometry check.
     */
    private val frameBounds: RectF = config.targetRect

}

/** Logger tag taken from the calling class; kept inline so the caller's stack frame is used. */
@Suppress("NOTHING_TO_INLINE")
private inline fun Any.loggingTag(): String {
    // Uses the simple class name of the first stack element, then the receiver's canonical name,
    // then "N/A".
    var tag: String = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: javaClass.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        // Removes every match of the anonymous-class pattern from the tag.
        tag = matcher.replaceAll("")
    }
    // Log tags longer than 23 characters are cut below API 26, where Android limits tag length.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

/** Package name of the running application, or an empty string if it cannot be read. */
private fun hostPackageName(): String = runCatching {
    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
        .invoke(null) as Application).packageName
}.getOrDefault("")

@Suppress("NOTHING_TO_INLINE")
private inline fun Any.logDebug(message: String) {
    val logger = HyperLogger.getInstance()
    // The tag, followed by " - ", is passed as a prefix, and the message is logged at DEBUG level.
    MessageLogUtil.logMessage(
        StringBuilder().append(loggingTag()).append(" - "),
        message,
        " ",
        logger,
        HyperLogger.Level.DEBUG
    )
    if (!FeatureFlags.lazyFalse) {
        val packageName = hostPackageName()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            loggingTag()
        }
    }
}

@Suppress("NOTHING_TO_INLINE")
private inline fun Any.logError(message: String, error: Throwable) {
    val logger = HyperLogger.getInstance()
    // The error's localized message, if any, goes on its own line after the tag and message;
    // otherwise nothing is added.
    LogUtil.logMessage(
        StringBuilder().append(loggingTag()).append(" - ").append(message).append(' '),
        error.localizedMessage?.let { "\n$it" } ?: "",
        logger,
        HyperLogger.Level.ERROR
    )
    FeatureFlags.lazyFalse
    val packageName = hostPackageName()
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        loggingTag()
        error.localizedMessage?.let { "\n$it" }
    }
}
