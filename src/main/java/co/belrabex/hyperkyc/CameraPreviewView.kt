package co.belrabex.hyperkyc

import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.Surface
import android.widget.FrameLayout
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** State of a camera host; the preview is live only while the camera runs. */
enum class CameraSessionState(val isPreviewLive: Boolean) {
    IDLE(false),
    STARTING(false),
    RUNNING(true),
    PREVIEW_STOPPED(false),
    CLOSED(false),
    ERROR(false),
}

/**
 * The CameraX host of one camera screen: a view in the screen's preview container holding a PreviewView, and the
 * preview, analysis and capture use cases bound to the lifecycle owner. Analysis frames go out as CameraFrames (to the
 * frame handler, by default the frames channel, one frame at a time: the next comes when the consumer releases it);
 * awaitFrame takes a picture. The camera closes when the owner is destroyed.
 */
class CameraPreviewView(
    private val previewContainer: FrameLayout,
    var lifecycleOwner: LifecycleOwner,
) : FrameLayout(previewContainer.context), CameraSession {
    var cameraProvider: ProcessCameraProvider? = null
    var cameraSelector: CameraSelector = CameraSelector.Builder().build()
    val analysisExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "hk-camera-analysis").apply { isDaemon = true } }
    var preview: Preview? = null
    var imageAnalyzer: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    var cameraRef: Camera? = null
    val camera2Info: Camera2CameraInfo? get() = cameraRef?.let { Camera2CameraInfo.from(it.cameraInfo) }
    val camera2Control: Camera2CameraControl? get() = cameraRef?.let { Camera2CameraControl.from(it.cameraControl) }

    override var displayRotation: Int = Surface.ROTATION_0

    private val mutableState = MutableStateFlow(CameraSessionState.IDLE)
    val state: StateFlow<CameraSessionState> = mutableState.asStateFlow()
    val currentCameraState: CameraSessionState get() = mutableState.value

    /** Receives the camera's hardware level ("FULL", "LIMITED", ...) each time the camera starts. */
    var levelListener: ((String) -> Unit)? = null

    private var config = CameraConfig()
    private var previewView: PreviewView? = null
    private var orientationListener: DeviceOrientationListener? = null

    // A frame that is replaced before anyone takes it is logged and released.
    private val frameChannel = Channel<CameraFrame>(1, BufferOverflow.DROP_OLDEST, FrameLogLambda(this))
    override val frames: ReceiveChannel<CameraFrame> get() = frameChannel
    private var frameHandler: (Any?) -> Unit = { frameChannel.trySend(it as CameraFrame) }
    private var stopHandler: () -> Unit = {}

    init {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                close()
                analysisExecutor.shutdown()
            }
        })
    }

    /** Takes the settings (and lifecycle owner) the camera starts with. */
    fun bind(owner: LifecycleOwner, config: CameraConfig) {
        lifecycleOwner = owner
        this.config = config
    }

    /** Puts the PreviewView in the container; the camera starts after its next layout (CameraPreviewLayoutListener). */
    fun start(callback: (Any?) -> Unit) {
        if (parent == null) {
            previewContainer.addView(this, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        val view = previewView ?: PreviewView(context).also {
            previewView = it
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        view.addOnLayoutChangeListener(CameraPreviewLayoutListener(this, view, callback))
        view.requestLayout()
    }

    fun isCameraRunning() = mutableState.value == CameraSessionState.RUNNING

    fun isCameraStarting() = mutableState.value == CameraSessionState.STARTING

    /** Binds the use cases; [callback] gets null once the camera runs, or the error that stopped it. */
    fun startCamera(callback: (Any?) -> Unit) {
        mutableState.value = CameraSessionState.STARTING
        lifecycleOwner.lifecycleScope.launch {
            val result = runCatching { bindUseCases() }
            mutableState.value = if (result.isSuccess) CameraSessionState.RUNNING else CameraSessionState.ERROR
            callback(result.exceptionOrNull())
        }
    }

    private suspend fun bindUseCases() {
        val provider = ProcessCameraProvider.awaitInstance(context)
        cameraProvider = provider
        cameraSelector = CameraSelector.Builder().requireLensFacing(config.lensFacing.cameraSelectorLens).build()
        val previewBuilder = Preview.Builder()
        val analysisBuilder = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        config.resolutionSelector?.let { analysisBuilder.setResolutionSelector(it) }
        val captureBuilder = ImageCapture.Builder()
        if (!config.autoFocusEnabled) {
            val afOff = CaptureRequest.CONTROL_AF_MODE_OFF
            Camera2Interop.Extender(previewBuilder).setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, afOff)
            Camera2Interop.Extender(analysisBuilder).setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, afOff)
            Camera2Interop.Extender(captureBuilder).setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, afOff)
        }
        val newPreview = previewBuilder.build().also { it.setSurfaceProvider(previewView?.surfaceProvider) }
        val newAnalysis = analysisBuilder.build()
        val newCapture = captureBuilder.build()
        listOfNotNull(preview, imageAnalyzer, imageCapture).forEach { provider.unbind(it) }
        val camera = provider.bindToLifecycle(lifecycleOwner, cameraSelector, newPreview, newAnalysis, newCapture)
        preview = newPreview
        imageAnalyzer = newAnalysis
        imageCapture = newCapture
        cameraRef = camera
        if (config.zoomRatio) camera.cameraControl.setZoomRatio(DEFAULT_ZOOM_RATIO)
        updateTargetRotation()
        startCapture()
        val listener = orientationListener ?: DeviceOrientationListener(this, context)
        orientationListener = listener
        listener.enable()
        levelListener?.invoke(hardwareLevel())
    }

    /** Starts handing analysis frames to the frame handler. */
    override fun startCapture() {
        imageAnalyzer?.setAnalyzer(analysisExecutor) { proxy ->
            config.windowLayout?.let { proxy.cropRect = it }
            frameHandler(
                CameraFrame(
                    proxy,
                    proxy.toBitmap(),
                    proxy.imageInfo.rotationDegrees,
                    displayRotation,
                    proxy.width,
                    proxy.height,
                    proxy.imageInfo.timestamp,
                )
            )
        }
    }

    /** Takes a picture (JPEG through ImageCaptureCallback) and decodes it, with the rotation its EXIF names. */
    override suspend fun awaitFrame(): CameraCapture {
        val capture = imageCapture ?: throw IllegalStateException("Camera is not started")
        val stream = ByteArrayOutputStream()
        val bytes = suspendCancellableCoroutine { continuation ->
            capture.takePicture(
                ImageCapture.OutputFileOptions.Builder(stream).build(),
                analysisExecutor,
                ImageCaptureCallback(continuation, stream),
            )
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IOException("Capture could not be decoded")
        val rotation = ExifInterface(ByteArrayInputStream(bytes)).rotationDegrees
        return CameraCapture(bitmap, rotation, Size(bitmap.width, bitmap.height))
    }

    /** Stops the preview (the last frame stays on screen); startCamera binds it again. */
    override fun stopPreview() {
        preview?.let { cameraProvider?.unbind(it) }
        mutableState.value = CameraSessionState.PREVIEW_STOPPED
    }

    override fun setFrameHandler(handler: (Any?) -> Unit) {
        frameHandler = handler
    }

    override fun setStopHandler(handler: () -> Unit) {
        stopHandler = handler
    }

    override fun updateTargetRotation() {
        preview?.setTargetRotation(displayRotation)
        imageAnalyzer?.setTargetRotation(displayRotation)
        imageCapture?.setTargetRotation(displayRotation)
    }

    /** Unbinds the use cases, drops a frame no one took, and hands the stop to the stop handler (once). */
    fun close() {
        if (mutableState.value == CameraSessionState.CLOSED) return
        val provider = cameraProvider
        listOfNotNull(preview, imageAnalyzer, imageCapture).forEach { provider?.unbind(it) }
        preview = null
        imageAnalyzer = null
        imageCapture = null
        cameraRef = null
        orientationListener?.disable()
        frameChannel.tryReceive().getOrNull()?.release()
        mutableState.value = CameraSessionState.CLOSED
        stopHandler()
    }

    private fun hardwareLevel(): String =
        when (camera2Info?.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) {
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
            else -> "UNKNOWN"
        }

    private companion object {
        const val DEFAULT_ZOOM_RATIO = 2f
    }
}
