/*
 * Assembles diagnostic data for a face capture and runs the capture work off the main thread.
 * buildCheckData puts frame-difference, size, device and camera-probe values into an
 * insertion-ordered map. Optional parts are left out when they are null or empty. runChecks
 * rotates the frame upright on Dispatchers.Default and passes it to captureWorker along with this
 * builder. Injected dependencies resolve through getKoin.
 */
package co.belrabex.hyperkyc

import android.os.Build
import android.util.Size
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.component.inject
import org.koin.mp.KoinPlatformTools

internal open class FaceCheckDataBuilder(val faceConfig: FaceConfig) : KoinComponentHolder {
    internal val featureConfig: Lazy<FeatureConfig> = inject()

    /**
     * Resolved on first access, using Koin's default lazy thread-safety mode.
     */
    private val faceDetectorProvider by lazy(KoinPlatformTools.defaultLazyMode(), KoinFaceDetectorProvider(this))

    fun buildCheckData(
        cameraConfig: BitmapDiffResult?,
        frameDiffData: FrameDiffData,
        imageSize: Size?,
        cameraCaptureSize: Size?,
        cameraProbeOutput: CameraProbeOutput?
    ): LinkedHashMap<String, Any?> {
        val channelDiffs = cameraConfig?.channelDiffs ?: emptyList<Any?>()
        // With no camera config, channelDiffs becomes an empty list and blocksDiff becomes 0, so
        // those keys are always present.
        val blocksDiff: Number = cameraConfig?.blocksDiff ?: 0
        val map = LinkedHashMap<String, Any?>()
        map["frameDiffs"] = frameDiffData.frameDiffs
        map["frameDataLength"] = frameDiffData.frameDataLength
        map["channelDiffs"] = channelDiffs
        map["blocksDiff"] = blocksDiff
        // Sizes are written as width x height strings, for example 1280x720; a null size stores a
        // null value under the key.
        map["imageSize"] = imageSize?.let { "${it.width}x${it.height}" }
        map["cameraCaptureSize"] = cameraCaptureSize?.let { "${it.width}x${it.height}" }
        // If the ABI scan or either emulator check throws, runCatching yields null and the
        // deviceCheckData key is left out entirely.
        val deviceCheckData = runCatching {
            mapOf(
                "isX86Arch" to (Build.SUPPORTED_ABIS?.any { it.contains("x86") } ?: false),
                "hasHoudini" to EmulatorDetector.hasHoudini(),
                "hasEmulatorFiles" to EmulatorDetector.hasEmulatorFiles()
            )
        }.getOrNull()
        if (deviceCheckData != null) {
            map["deviceCheckData"] = deviceCheckData
        }
        val probeCheckData = cameraProbeOutput?.let { probe ->
            val data = LinkedHashMap<String, Any?>()
            probe.toneProbeOutput?.let {
                data["canProbeCurve"] = it.isSupported
                data["curveProbeSuccess"] = it.isSuccess
            }
            probe.scalerProbeOutput?.let {
                data["scalerProbeAnalyzerRan"] = it.analyzerRan
                data["scalerProbeFaceDetected"] = it.faceDetected
                // Maximum digital zoom is stored as a Float, and only when it is non-null.
                it.maxDigitalZoom?.let { zoom -> data["scalerProbeMaxDigitalZoom"] = zoom.toFloat() }
            }
            // Null values are dropped, and an empty result becomes null so that probeCheckData is
            // not added. For example, a tone probe with isSupported true and isSuccess null yields
            // only {canProbeCurve=true}.
            data.filterValues { it != null }.takeIf { it.isNotEmpty() }
        }
        if (probeCheckData != null) {
            map["probeCheckData"] = probeCheckData
        }
        return map
    }

    suspend fun runChecks(
        frame: CameraCapture,
        face: Face?,
        frameDiffData: FrameDiffData,
        cameraConfig: BitmapDiffResult?,
        tag: String,
        extractorResult: FrameExtractorResult,
        cameraProbeOutput: CameraProbeOutput?
    ): FaceCaptureResult {
        return withContext(
            Dispatchers.Default
        ) {
            // The face box of the check is in upright-image coordinates, so the saved image is upright too.
            val upright = if (frame.rotation != 0) frame.bitmap.rotateBitmap(frame.rotation.toFloat()) else frame.bitmap
            // Both the original and the upright bitmap are passed, with default CaptureOptions.
            captureWorker(frame.bitmap, upright, frame, face, this@FaceCheckDataBuilder, cameraConfig, frameDiffData, cameraProbeOutput, extractorResult, tag, CaptureOptions())
        }
    }

    /**
     * Dependencies, including the lazy face detector provider, resolve from KoinInstance.koin.
     */
    override fun getKoin(): Koin = KoinInstance.koin
}
