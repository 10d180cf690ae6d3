/*
 * Runs up to two camera probes on the live preview, returns their outcomes and reports per-step
 * timings as a "Binding metrics" event. runProbes first runs CameraCharacteristicsReader with the
 * runner on a background dispatcher. It then reads the mutable capability fields to decide whether
 * the tone probe (runImageProbe) and the scaler probe (runZoomProbe) go ahead. Each probe changes
 * capture options on the main thread and captures one frame through runProbeWithTimeout, which
 * swaps in a temporary ImageAnalysis use case. It then restores the options and examines the
 * frame. The companion functions build and clear the Camera2 request options those steps apply.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.TonemapCurve
import android.os.Build
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperlogger.HyperLogger
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@OptIn(ExperimentalCamera2Interop::class)
class CameraProbeRunner(
    val cameraView: CameraPreviewView,
    val probeConfig: CameraProbeConfig,
    val scope: LifecycleCoroutineScope
) {
    val faceDetectorProvider = lazy { FaceDetectorProvider() }

    /**
     * The fields below start at values that hold the probes back: runImageProbe needs enabled,
     * tonemapEnabled, manualExposure and aeLocked all true, and runZoomProbe returns early while
     * zoomLevel or cropRegion is null.
     */
    var enabled = false
    var cropRegion: Rect? = null
    var zoomLevel: Float? = null
    var tonemapEnabled = false
    var manualExposure = false
    var aeLocked = false
    var exposureTime: Long? = null
    var sensitivity: Int? = null
    /**
     * applyCaptureOptions clamps this to MAX_TONEMAP_POINTS, so values above 64 behave as 64.
     */
    var tonemapPoints = MAX_TONEMAP_POINTS

    suspend fun runProbes(): CameraProbeOutput {
        logProbe("CameraProbeRunnerbb02dc84ee7a7b3afd015e124f67ecaff86a2080c2cea76d5ea984556ad386d8${probeConfig.curveProbe.enable}6a49fda4315cb2d2b0e6f07ab2f073e6165f4a9643e5f24118c9cc7c5be40e2f${probeConfig.scalerProbe.enable}")

        withContext(Dispatchers.Default) {
            CameraCharacteristicsReader(
                this@CameraProbeRunner
            ).run(this)
        }

        // The tone probe runs only when its config flag and all four capability fields are set.
        // Any throw becomes an event and a null result, so the scaler probe still runs afterwards.
        val toneProbeResult = if (probeConfig.curveProbe.enable) {
            try {
                if (tonemapEnabled && manualExposure && aeLocked && enabled) {
                    runImageProbe()
                } else {
                    null
                }
            } catch (t: Throwable) {
                sendEvent(scope, "Failed to get binding1 result", mapOf(
                    "errorMessage" to t.message
                ))
                null
            }
        } else {
            null
        }

        val scalerProbeResult = if (probeConfig.scalerProbe.enable) {
            try {
                runZoomProbe()
            } catch (t: Throwable) {
                sendEvent(scope, "Failed to get binding2 result", mapOf(
                    "errorMessage" to t.message
                ))
                null
            }
        } else {
            null
        }

        // A probe gets a key only when it has at least one non-null timing. For example, a scaler
        // probe that returned early has null metrics, so only "binding1" can appear, and the event
        // is skipped entirely when the map stays empty.
        val bindingMetrics = mutableMapOf<String, Map<String, Long>>()

        toneProbeResult?.toneProbeMetrics?.let { t ->
            val map = mutableMapOf<String, Long>()
            t.timeTakenToApplyForceBlack?.let { map["time1"] = it }
            t.timeTakenToGetToneMapFrame?.let { map["time2"] = it }
            t.timeTakenToResetForceBlack?.let { map["time3"] = it }
            t.timeTakenToCheckUniformFrame?.let { map["time4"] = it }
            if (map.isNotEmpty()) bindingMetrics["binding1"] = map
        }

        scalerProbeResult?.scalerProbeMetrics?.let { s ->
            val map = mutableMapOf<String, Long>()
            s.timeTakenToApplyCropRegion?.let { map["time1"] = it }
            s.timeTakenToResetCropRegion?.let { map["time2"] = it }
            s.faceDetectionTimeMs?.let { map["time3"] = it }
            if (map.isNotEmpty()) bindingMetrics["binding2"] = map
        }

        if (bindingMetrics.isNotEmpty()) {
            sendEvent(scope, "Binding metrics", bindingMetrics)
        }
        // Scaler output comes first; a probe that was disabled, gated off or threw contributes
        // null.
        return CameraProbeOutput(
            scalerProbeResult?.scalerProbeOutput,
            toneProbeResult?.toneProbeOutput
        )
    }

    private suspend fun runImageProbe(): ToneProbeResult {
        logProbe("CameraProbeRunnerc8d87af309832ffbdabd9a708b09abd93835de460c172dc9312661933240e0d2")
        // Four timed steps follow: applying options (time1), capturing and converting a frame
        // (time2), restoring options (time3) and the uniformity check (time4), matching the keys
        // runProbes copies into its event.
        val t0 = System.currentTimeMillis()
        withContext(Dispatchers.Main) {
            CameraOptionsUpdater(
                this@CameraProbeRunner
            )(this)
        }
        val timeTaken0 = System.currentTimeMillis() - t0
        val started = AtomicBoolean(false)
        val isTimeoutCallApplied = AtomicBoolean(false)
        // Under the guard in runProbes, its only caller, both flags are already true, so this is
        // true whenever the method runs.
        val allowExposureOverride = manualExposure && aeLocked

        var jpegBytes: ByteArray? = null

        val t1 = System.currentTimeMillis()
        val frame = runProbeWithTimeout(
            probeConfig.curveProbe.timeoutMs.toLong(),
            "1",
            started,
            isTimeoutCallApplied,
            CaptureSessionConfigurator(
                this@CameraProbeRunner,
                started,
                allowExposureOverride
            )
        )
        // A null frame comes from a missing provider or the timeout path and leaves jpegBytes
        // null. Catching Throwable lets frame.close() run even when conversion fails, so the
        // ImageProxy is released.
        if (frame != null) {
            try {
                val imageBytes = withContext(Dispatchers.IO) {
                    toJpeg(frame)
                }

                if (imageBytes == null) {
                    sendEvent(scope, "binding1 imageBytes is null", null)
                } else {
                    jpegBytes = imageBytes
                }
            } catch (t: Throwable) {
                sendEvent(scope, "imageProxyToBytes failed", mapOf(
                    "errorMessage" to t.message
                ))
            }
            frame.close()
        }
        val timeTaken1 = System.currentTimeMillis() - t1
        val t2 = System.currentTimeMillis()
        // Runs whether or not a frame arrived; this is the step timed as
        // timeTakenToResetForceBlack.
        withContext(Dispatchers.Main) {
            CameraCaptureOptionsApplier(
                this@CameraProbeRunner
            )(this)
        }
        val timeTaken2 = System.currentTimeMillis() - t2
        var hasUniformFrame = false
        val t3 = System.currentTimeMillis()
        val bytes = jpegBytes
        // Without JPEG bytes hasUniformFrame stays false, so a timeout or failed conversion
        // reports a non-uniform frame.
        if (bytes != null) {
            hasUniformFrame = isMostlyUniform(
                bytes,
                probeConfig.curveProbe.matchRatio,
                probeConfig.curveProbe.colorThreshold
            )
        }
        val timeTaken3 = System.currentTimeMillis() - t3
        logProbe("CameraProbeRunnerf517a3be4171b7f9ef7b448c4a5a9dbc290b653640624d230d1067e1a944aa4d${hasUniformFrame}e832b86144fce51f5906cd7629e220e5f8a3033d2cd3a7ef7b3a5e7ef34f7385${isTimeoutCallApplied.get()}")

        // The middle flag is always true here; the last one is whatever runProbeWithTimeout
        // recorded for a timeout.
        return ToneProbeResult(
            toneProbeOutput = ToneProbeOutput(
                hasUniformFrame,
                true,
                isTimeoutCallApplied.get()
            ),
            toneProbeMetrics = ToneProbeMetrics(
                timeTakenToApplyForceBlack = timeTaken0,
                timeTakenToGetToneMapFrame = timeTaken1,
                timeTakenToResetForceBlack = timeTaken2,
                timeTakenToCheckUniformFrame = timeTaken3
            )
        )
    }

    private suspend fun runZoomProbe(): ScalerProbeResult {
        logProbe("CameraProbeRunnereb44f7efbc24ca232828488932f5af36138dc9ba5e726f10530668577926fbe9${probeConfig.scalerProbe}")
        val zoom = zoomLevel
        val region = cropRegion
        val minZoom = probeConfig.scalerProbe.minZoomToProbe
        // Skips when zoom data is missing, when the configured minimum is below 5, or when the
        // current zoom is below that minimum. For example, minZoom 3 always skips, minZoom 6 with
        // zoom 4 skips, and minZoom 6 with zoom 8 runs.
        if (zoom == null || region == null || minZoom < ZOOM_PROBE_SKIP_THRESHOLD || zoom < minZoom) {
            logProbe("CameraProbeRunner4ebba734c5b49e45cd0d63857e6638429c161771819777a46cfe40bcbb64f7e4${zoom}3925ec766bb7e78f3dc2bf8041bf15bb05d6dae57c9fae103102d369def221b3${region}1fee86857d1ffb47a7afb3c200485d615058dafb538f3543faa420df7b2ff14d${minZoom}")
            // Skipping reports no frame, no face and the current zoom, with null metrics so
            // runProbes adds no binding2 entry.
            return ScalerProbeResult(
                scalerProbeOutput = ScalerProbeOutput(
                    false,
                    null,
                    zoom
                ),
                scalerProbeMetrics = null
            )
        }

        // The crop region and zoom are applied on Main first, then detectFaces captures with them,
        // then CropRegionSetter runs with the same region; each step is timed separately.
        val t0 = System.currentTimeMillis()
        withContext(Dispatchers.Main) {
            ApplyScalerCropRegion(
                this@CameraProbeRunner,
                this,
                region,
                zoom
            )()
        }

        val timeTaken0 = System.currentTimeMillis() - t0

        val t1 = System.currentTimeMillis()
        val scalerFrameResult = detectFaces()
        val timeTaken1 = System.currentTimeMillis() - t1

        val t2 = System.currentTimeMillis()
        withContext(Dispatchers.Main) {
            CropRegionSetter(
                this,
                region,
                this@CameraProbeRunner
            ).execute()
        }
        val timeTaken2 = System.currentTimeMillis() - t2
        logProbe("CameraProbeRunnerf0d2f4f7b5d6e74ea2a1d88c2a32200bdb98d8e1898d84c84154cb487ceb45a2${scalerFrameResult.faceDetected}")
        // faceDetected is null only when detectFaces got no frame, so the first flag means a frame
        // arrived and the second says whether a face was in it. timeTakenToGetScalerFrame is not
        // among the keys runProbes copies.
        return ScalerProbeResult(
            scalerProbeOutput = ScalerProbeOutput(
                scalerFrameResult.faceDetected != null,
                scalerFrameResult.faceDetected,
                zoom
            ),
            scalerProbeMetrics = ScalerProbeMetrics(
                timeTakenToApplyCropRegion = timeTaken0,
                timeTakenToResetCropRegion = timeTaken2,
                faceDetectionTimeMs = scalerFrameResult.faceDetectionTimeMs,
                timeTakenToGetScalerFrame = timeTaken1
            )
        )
    }

    private suspend fun detectFaces(): ScalerFrameResult {
        val timeoutMs = probeConfig.scalerProbe.timeoutMs.toLong()
        var facePresent = false
        var detectionTime: Long? = null
        // Starts true only when there is no crop region. The same flag is passed to
        // runProbeWithTimeout and to CameraSessionConfigurer, which gets Int.MAX_VALUE as the
        // width when cropRegion is null.
        val isApplied = AtomicBoolean(cropRegion == null)
        val timedOut = AtomicBoolean(false)
        val frame = runProbeWithTimeout(
            timeoutMs,
            "2",
            isApplied,
            timedOut,
            CameraSessionConfigurer(
                this@CameraProbeRunner,
                isApplied,
                cropRegion?.width() ?: Int.MAX_VALUE
            )
        )

        // A missing frame yields both fields null, which runZoomProbe reports as no frame
        // captured.
        if (frame == null) {
            logProbe("CameraProbeRunner9fef9ce2e94eb93c08007eaea8a5bc33b0992d9b4d5d10f8702e8d02fa1a84df")
            return ScalerFrameResult(null, null)
        }

        try {
            val t0 = System.currentTimeMillis()
            val image = frame.image
            // With no underlying media image facePresent stays false, but detectionTime is still
            // recorded.
            if (image != null) {
                val input = InputImage.fromMediaImage(image, frame.imageInfo.rotationDegrees)

                val faces = withContext(Dispatchers.IO) {
                    FaceDetectionCoroutine(
                        this@CameraProbeRunner,
                        input
                    ).detect()
                }

                facePresent = faces.isNotEmpty()
            }
            detectionTime = System.currentTimeMillis() - t0
        } catch (t: Throwable) {
            logProbeError("CameraProbeRunnerb6f39055ae0c63b0af3d88f6aa4a4bb67b9460cbe79c1b8635642219d05e8d76", t)
            sendEvent(scope, "binding2 MLKit error", mapOf(
                "errorMessage" to t.message
            ))
        }

        frame.close()

        return ScalerFrameResult(
            faceDetected = facePresent,
            faceDetectionTimeMs = detectionTime
        )
    }

    private suspend fun runProbeWithTimeout(
        timeoutMs: Long,
        label: String,
        flagStarted: AtomicBoolean,
        timedOut: AtomicBoolean,
        binder: (ImageAnalysis.Builder) -> Unit
    ): ImageProxy? {
        // Without a camera provider nothing is bound or unbound and neither flag is changed.
        val provider = cameraView.cameraProvider
        if (provider == null) {
            logProbe("CameraProbeRunner04bc91f0c50c9d1f83cd7c38b71a28252d49a8770bc16e4a3e090ec783857450")
            return null
        }

        // KEEP_ONLY_LATEST hands the analyzer only the newest frame and drops older ones; binder
        // adjusts the builder before build.
        val useCase = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .apply { binder(this) }
            .build()

        // Filled by the analyzer with the frame captured during the probe
        val holder = Ref.ObjectRef<ImageProxy?>()
        try {
            // Unbinding happens before the timeout starts, so its cost does not count against
            // timeoutMs.
            withContext(Dispatchers.Main) { unbindCameraUseCases(this@CameraProbeRunner, false, provider)(this) }
            val result = withTimeoutOrNull(timeoutMs) {
                CameraAnalyzerBinder(
                    useCase,
                    this@CameraProbeRunner,
                    flagStarted,
                    holder,
                    provider,
                    label
                ).bind(this)
            }

            // withTimeoutOrNull returns null on timeout, and also when the bind block itself
            // yields null; both cases are treated as a timeout.
            if (result == null) {
                timedOut.set(true)
                logProbe("CameraProbeRunnera9544a6b35ea56b4badfdf5eb29d2c78bf3c5604b6a91003ce87725333a7c1e1${label}3f858238a21931f414ceec5686ba4cc7a42d0b4524c32fb3fedf0525d4d0401d${timeoutMs}f785c3ce1d580c8f22c1db8a14cf1268e44279ff5d461361dbbfaf19e8b11578")
                sendEvent(scope, "binding${label} probe timed out", null)
            }

            // On the null path any frame the analyzer already stored is closed, so the caller
            // receives an ImageProxy only on success and must close it.
            val ret = if (result != null) {
                holder.element
            } else {
                holder.element?.close()
                null
            }
            return ret
        } finally {
            // NonCancellable lets this restore binding finish on Main even when the caller's
            // coroutine was cancelled or the block above threw.
            withContext(NonCancellable + Dispatchers.Main) {
                CameraBindingTask(provider, useCase, this@CameraProbeRunner, label, false).bind(this)
            }
        }
    }

    private fun logProbe(message: String) {
        val logger = HyperLogger.getInstance()
        logger.log(HyperLogger.Level.DEBUG, "${logTag()} - $message ")
        if (!FeatureFlags.lazyFalse) {
            val packageName = initialPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag is computed again here but nothing is written
                logTag()
            }
        }
    }

    private fun logProbeError(message: String, throwable: Throwable) {
        val logger = HyperLogger.getInstance()
        // When a localized message is present it goes on its own line after the message; otherwise
        // nothing is appended.
        val details = throwable.localizedMessage?.let { "\n$it" } ?: ""
        logger.log(HyperLogger.Level.ERROR, "${logTag()} - $message $details")
        // Read but not used as a condition on the error path
        FeatureFlags.lazyFalse
        val packageName = initialPackageName()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
        }
    }

    private fun logTag(): String {
        // The first stack frame is this method, so the tag is the simple name of the enclosing
        // class: co.belrabex.hyperkyc.CameraProbeRunner gives CameraProbeRunner. The canonical
        // name and then "N/A" are fallbacks.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: CameraProbeRunner::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    /**
     * Reads the application through the hidden AppGlobals class by reflection; any failure, such
     * as a missing class or a non-Application result, returns the default string.
     */
    private fun initialPackageName(): String =
        runCatching {
            (Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")

    companion object {
        private const val MAX_TONEMAP_POINTS = 64
        // runZoomProbe always skips when the configured minimum zoom is below this value.
        private const val ZOOM_PROBE_SKIP_THRESHOLD = 5f

        // Applies the tonemap curve and the manual exposure independently, each only when its own
        // fields allow it.
        @JvmStatic
        fun applyCaptureOptions(h: CameraProbeRunner, options: CaptureRequestOptions.Builder) {
            if (h.tonemapEnabled) {
                val points = minOf(MAX_TONEMAP_POINTS, h.tonemapPoints)
                // Curve that maps every input level to zero output
                val curve = FloatArray(points * 2)
                for (i in 0 until points) {
                    // x spreads evenly from 0 to 1. With 4 points the pairs are (0,0), (1/3,0),
                    // (2/3,0), (1,0), and the same array serves red, green and blue.
                    val x = i.toFloat() / (points - 1)
                    val idx = i * 2
                    curve[idx] = x
                    curve[idx + 1] = 0f
                }
                val tonemapCurve = TonemapCurve(curve, curve, curve)
                // The curve only takes effect with TONEMAP_MODE set to CONTRAST_CURVE, so both
                // options are set together.
                options.setCaptureRequestOption(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE)
                options.setCaptureRequestOption(CaptureRequest.TONEMAP_CURVE, tonemapCurve)
            }
            val exposureTime = h.exposureTime
            val sensitivity = h.sensitivity
            // AE is turned off so the camera uses the given exposure time and sensitivity; all
            // four conditions must hold or nothing here is set.
            if (h.manualExposure && h.aeLocked && exposureTime != null && sensitivity != null) {
                options.setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                options.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                options.setCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime)
                options.setCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY, sensitivity)
            }
        }

        // Undoes both overrides: fast tonemap with no curve, auto control mode, fast color
        // correction and no manual sensor values. AE is switched back on only when aeLocked.
        @JvmStatic
        fun resetCaptureOptions(h: CameraProbeRunner, options: CaptureRequestOptions.Builder) {
            options.setCaptureRequestOption(CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_FAST)
            options.clearCaptureRequestOption(CaptureRequest.TONEMAP_CURVE)
            if (h.aeLocked) {
                options.setCaptureRequestOption(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            }
            options.clearCaptureRequestOption(CaptureRequest.SENSOR_EXPOSURE_TIME)
            options.clearCaptureRequestOption(CaptureRequest.SENSOR_SENSITIVITY)
            options.setCaptureRequestOption(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            options.setCaptureRequestOption(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_FAST)
        }

        @JvmStatic
        fun createTimeoutCallback(h: CameraProbeRunner, started: AtomicBoolean, duration: Int) = CropRegionCallback(duration, started)

        @JvmStatic
        fun createFlagCallback(h: CameraProbeRunner, started: AtomicBoolean, allow: Boolean) = AutoExposureCaptureCallback(started, allow)
    }
}
