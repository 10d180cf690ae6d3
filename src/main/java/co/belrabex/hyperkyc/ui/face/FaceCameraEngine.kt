package co.belrabex.hyperkyc.ui.face

import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperkyc.AnalyticsTracker
import co.belrabex.hyperkyc.BaseSessionController
import co.belrabex.hyperkyc.CameraErrorCode
import co.belrabex.hyperkyc.CameraPreviewView
import co.belrabex.hyperkyc.CountdownTimer
import co.belrabex.hyperkyc.FaceCaptureTimer
import co.belrabex.hyperkyc.FaceConfig
import co.belrabex.hyperkyc.FaceDetectionPipeline
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.ui.face.capture.models.FaceCameraState
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectorSelfTest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.Koin
import org.koin.core.component.inject
import kotlin.jvm.internal.Ref

/**
 * The selfie camera engine: runs preview frames through the detection pipeline, publishes the
 * guidance state, starts the face-detector timer (fallback to manual capture) and the capture
 * timer, and turns a still capture into a [FaceCameraState.CaptureCompleted].
 */
internal class FaceCameraEngine(
    session: CameraPreviewView,
    val pipeline: FaceDetectionPipeline,
    scope: LifecycleCoroutineScope,
    private val captureTimer: FaceCaptureTimer?,
    private val countdown: CountdownTimer?,
    val faceConfig: FaceConfig,
) : BaseSessionController(session, scope), KoinComponentHolder {

    override fun getKoin(): Koin = KoinInstance.koin

    val cameraState = MutableStateFlow<FaceCameraState?>(null)
    val cameraStateFlow = cameraState.asStateFlow()

    var detectState: FaceDetectState? = null

    val analytics: Lazy<AnalyticsTracker> = inject(parameters = ScopeParamsFactory(this))

    @Volatile
    private var capturing = false

    fun isCapturing(): Boolean = capturing

    override fun onStart() {
        scope.launch { DetectorAvailabilityCheck(this@FaceCameraEngine)(this) }
        // The camera probes (when configured) run once the camera is up; their output goes with the capture.
        if (pipeline.hasSource()) scope.launch { pipeline.refresh() }
    }

    override fun startFlow() {
        if (job?.isActive == true) return
        job = scope.launch {
            launch { collectFrames(this@FaceCameraEngine, Ref.BooleanRef()) }
            launch { collectDetectionState(this@FaceCameraEngine) }
            @Suppress("UNCHECKED_CAST")
            (pipeline.events as? MutableSharedFlow<FaceFlowEvent>)?.let {
                launch { CollectEventsLambda(it, this@FaceCameraEngine)() }
            }
        }
        captureTimer?.start()
        countdown?.timeoutAction = FaceCaptureTimeoutAction(this)
        countdown?.start()
    }

    /** The ML Kit detector answers a blank test image (a blocking wait, so off the main thread). */
    suspend fun awaitDetectorReady(): Boolean =
        withContext(Dispatchers.IO) { FaceDetectorSelfTest(pipeline.detector).selfTest() }

    /** Takes one still through the capture pipeline; a second call while one runs is ignored. */
    suspend fun captureImage() {
        if (capturing) return
        capturing = true
        countdown?.cancel()
        cameraState.value = FaceCameraState.CapturingImage
        runCatching {
            val capture = stateStore.awaitFrame()
            cameraState.value = FaceCameraState.ProcessingCapture
            pipeline.capture(capture)
        }.onSuccess {
            cameraState.value = FaceCameraState.CaptureCompleted(it)
        }.onFailure {
            if (it is CancellationException) {
                capturing = false
                throw it
            }
            cameraState.value = FaceCameraState.Error(
                104,
                CameraErrorCode.CAMERA_START_FAILED,
                it.message ?: "Capture failed",
                it
            )
        }
        capturing = false
    }

    override fun onError(error: Throwable) {
        cameraState.value = FaceCameraState.Error(
            104,
            CameraErrorCode.CAMERA_START_FAILED,
            error.message ?: "Camera unavailable",
            error
        )
    }

    override fun onStop() {
        countdown?.cancel()
        job?.cancel()
        pipeline.mediaExtractor.extractor?.release()
        cameraState.value = FaceCameraState.Closed
    }
}
