/*
 * Turns each camera frame into a published detection state and feeds its pixels to the injection
 * guard. handleFrame first detects faces and lets the capture timer override or start on the
 * result. It then publishes state and metrics, notifies the controller, and stores the frame's
 * bytes and a bitmap copy in the guard. Finally it passes the frame to the media extractor and
 * releases it. capture logs a message and runs ProcessCaptureAction on Dispatchers.Default.
 * refresh stores the frame source's probe output for later readers.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperkyc.ui.face.controllers.FaceAutoCaptureController
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectionProcessor
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Runs camera frames through the face detector and the injection guard and
 * publishes the resulting detection state.
 */
internal open class FaceDetectionPipeline(
    internal val detector: FaceDetectionProcessor,
    internal val injectionGuard: BitmapProcessor,
    internal val mediaExtractor: FaceMediaExtractorWrapper,
    internal val captureProcessor: FaceCheckDataBuilder,
    private val faceController: FaceAutoCaptureController?,
    private val captureState: FaceCaptureTimer?,
    internal var cameraLevel: String,
    public val events: MutableSharedFlow<*>?,
    private val frameSource: CameraProbeRunner?,
) {
    /**
     * Starts as Stub with null metrics, so collectors have a value before the first frame arrives.
     */
    private val stateFlow = MutableStateFlow(FaceDetectionResult(FaceDetectState.Stub, null))
    public val stateHolder: StateFlow<FaceDetectionResult> = stateFlow

    /**
     * Marked Volatile so a value written by refreshLatest is visible to readers on other threads.
     */
    @Volatile
    internal var latestResult: CameraProbeOutput? = null

    public fun getInjectionConfig(): FrameDiffData = injectionGuard.store.snapshot()
    public fun hasSource(): Boolean = frameSource != null

    public open suspend fun refresh() {
        refreshLatest()
    }

    private suspend fun refreshLatest() {
        // With no frame source, this sets latestResult to null and drops any earlier result.
        latestResult = frameSource?.runProbes()
    }

    public open suspend fun handleFrame(frame: CameraFrame) {
        var state = detector.detectFaces(frame)
        captureState?.let { st ->
            when {
                // A timer cancelled before it started forces FaceDisabled, whatever the detector
                // reported. This overridden state is what gets published and passed to the
                // controller.
                st.cancelled && !st.started -> {
                    state = FaceDetectState.FaceDisabled
                }

                else -> {
                    // The first FaceDetected or FaceStayStill frame before the start marks the
                    // timer as started and cancels its job once. Later frames skip this because
                    // started is true, and the cancelled check above no longer applies.
                    if (!st.started &&
                        (state is FaceDetectState.FaceDetected || state is FaceDetectState.FaceStayStill)
                    ) {
                        st.started = true
                        st.job?.cancel()
                        st.job = null
                    }
                }
            }
        }

        val feedback = detector.faceMetricsFeedback
        // State and metrics are published as one value, so collectors never see a state paired
        // with another frame's metrics.
        stateFlow.value = FaceDetectionResult(
            state = state,
            metrics = feedback,
        )

        // The controller receives the state after any timer override.
        faceController?.onDetectionState(state)

        // A frame without a bitmap throws here, before release() is reached; FrameCollector.emit
        // catches it and releases the frame.
        val bitmap = frame.bitmap
            ?: throw IllegalStateException("InjectionGuard requires bitmap (emitBitmap must be true)")

        // Unpack the ARGB pixels into 4 bytes each (A, R, G, B) in reusable buffers
        val cache = injectionGuard.cache
        val width = bitmap.width
        val height = bitmap.height
        val pixelCount = width * height
        var pixels = cache.pixels
        // Buffers only grow and are reused across frames, so after a larger frame only the first
        // pixelCount entries hold this frame. For example, 640x480 gives 307200 pixels and 1228800
        // bytes.
        if (pixels == null || pixels.size < pixelCount) {
            pixels = IntArray(pixelCount)
            cache.pixels = pixels
        }
        val byteCount = pixelCount * 4
        var bytes = cache.bytes
        if (bytes == null || bytes.size < byteCount) {
            bytes = ByteArray(byteCount)
            cache.bytes = bytes
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        var offset = 0
        for (i in 0 until pixelCount) {
            val pixel = pixels[i]
            // For example, the pixel 0xFF102030 becomes the bytes FF, 10, 20, 30.
            bytes[offset] = (pixel shr 24 and 0xff).toByte()
            bytes[offset + 1] = (pixel shr 16 and 0xff).toByte()
            bytes[offset + 2] = (pixel shr 8 and 0xff).toByte()
            bytes[offset + 3] = (pixel and 0xff).toByte()
            offset += 4
        }
        // The byte count is passed explicitly because the reused buffer may be longer than this
        // frame. The size comes from the frame, not from the bitmap.
        injectionGuard.store.addFrame(bytes, byteCount.toLong(), frame.width, frame.height)

        // The previous copy is recycled before being replaced, so only one copy is held. A null
        // config falls back to ARGB_8888.
        // The swap holds the guard's lock, so a capture comparing against the old copy never sees it recycled.
        val config = bitmap.config ?: Bitmap.Config.ARGB_8888
        // The copy is made outside the lock, so the lock is held only for the swap.
        val reference = bitmap.copy(config, false)
        synchronized(injectionGuard) {
            injectionGuard.bitmap?.recycle()
            injectionGuard.bitmap = reference
        }

        mediaExtractor.emitFrame(frame)
        frame.release()
    }

    public suspend fun capture(input: CameraCapture): FaceCaptureResult {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Tag is the caller's simple class name, else this class's canonical name, else "N/A";
        // anonymousClass matches are removed.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android limits log tags to 23 characters before API 26, so longer tags are cut only on
        // those versions.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // Writes a fixed message at DEBUG level under the computed tag.
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - 8f2cb57afdbee28053f09169f62cde4f94b25fea0cc5cc1a423a3d001bcbd382 ",
            logger,
            level,
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Local log tag; it is only computed here and not written anywhere
                var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className
                    ?.substringAfterLast('.')
                    ?: javaClass.canonicalName
                    ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag = localTag.substring(0, 23)
                }
            }
        }
        // The capture work runs on the Default dispatcher. ProcessCaptureAction is invoked with
        // that coroutine scope, and its result is returned to the caller.
        return withContext(Dispatchers.Default) {
            ProcessCaptureAction(this@FaceDetectionPipeline, input)(this)
        }
    }
}
