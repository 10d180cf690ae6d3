// Stands in for the device camera (CameraX, androidx.camera:camera-core): the use cases (Preview, ImageAnalysis,
// ImageCapture), the camera selector and the camera handles. Frames and captures come from the camera stand-in in
// androidx.camera.lifecycle.ProcessCameraProvider, which shows pictures read from image files.
package androidx.camera.core

import android.graphics.Bitmap
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.StandInCamera
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.Executor

/** Holds what Camera2Interop.Extender writes into a use-case builder. */
interface ExtendableBuilder<T> {
    val captureRequestOptions: MutableMap<CaptureRequest.Key<*>, Any?>
    var sessionCaptureCallback: CameraCaptureSession.CaptureCallback?
}

abstract class UseCase internal constructor(builder: ExtendableBuilder<*>) {
    val captureRequestOptions: Map<CaptureRequest.Key<*>, Any?> = builder.captureRequestOptions.toMap()
    val sessionCaptureCallback = builder.sessionCaptureCallback
    /** Set through each use case's own setTargetRotation; CameraX's base class has no public one. */
    internal var targetRotation: Int = Surface.ROTATION_0

    /** The stand-in camera this use case is bound to, or null while unbound. */
    @Volatile
    internal var camera: StandInCamera? = null

    abstract class Builder<T> : ExtendableBuilder<T> {
        override val captureRequestOptions = mutableMapOf<CaptureRequest.Key<*>, Any?>()
        override var sessionCaptureCallback: CameraCaptureSession.CaptureCallback? = null
    }
}

class Preview private constructor(builder: Builder) : UseCase(builder) {
    fun setTargetRotation(rotation: Int) {
        targetRotation = rotation
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    internal fun show(frame: Bitmap) {
        surfaceProvider?.onFrame(frame)
    }

    /** Receives each preview frame (the stand-in's form of a preview surface). */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder : UseCase.Builder<Preview>() {
        fun build() = Preview(this)
    }
}

class ImageAnalysis private constructor(builder: Builder) : UseCase(builder) {
    fun setTargetRotation(rotation: Int) {
        targetRotation = rotation
    }

    val backpressureStrategy = builder.backpressureStrategy
    val resolutionSelector = builder.resolutionSelector

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null

    /** One frame at a time: until the analyzer closes its frame, newer frames are dropped (keep only latest). */
    @Volatile
    private var frameOpen = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    internal fun offer(frame: Bitmap, timestamp: Long) {
        val (executor, target) = analyzer ?: return
        if (frameOpen) return
        frameOpen = true
        val info = object : ImageInfo {
            // The pictures are upright: a file feed has no sensor orientation to undo.
            override val rotationDegrees = 0
            override val timestamp = timestamp
        }
        val proxy = BitmapImageProxy(frame, info) { frameOpen = false }
        runCatching { executor.execute { target.analyze(proxy) } }.onFailure { proxy.close() }
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder : UseCase.Builder<ImageAnalysis>() {
        internal var backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST
        internal var resolutionSelector: ResolutionSelector? = null

        fun setBackpressureStrategy(strategy: Int) = apply { backpressureStrategy = strategy }
        fun setResolutionSelector(selector: ResolutionSelector) = apply { resolutionSelector = selector }
        fun build() = ImageAnalysis(this)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageCapture private constructor(builder: Builder) : UseCase(builder) {
    fun setTargetRotation(rotation: Int) {
        targetRotation = rotation
    }


    /** Writes the camera's current picture as a JPEG to the options' stream, then calls back on [executor]. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val bound = camera
        executor.execute {
            val frame = bound?.captureFrame()
            if (frame == null) {
                callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Not bound to a valid Camera", null))
                return@execute
            }
            val written = try {
                frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, options.outputStream)
            } catch (e: IOException) {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write the capture", e))
                return@execute
            }
            if (written) {
                callback.onImageSaved(OutputFileResults(null))
            } else {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to encode the capture", null))
            }
        }
    }

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }

    class OutputFileOptions private constructor(internal val outputStream: OutputStream) {
        class Builder(private val outputStream: OutputStream) {
            fun build() = OutputFileOptions(outputStream)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    class Builder : UseCase.Builder<ImageCapture>() {
        fun build() = ImageCapture(this)
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
        private const val JPEG_QUALITY = 95
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

interface CameraInfo

interface CameraControl {
    fun setZoomRatio(ratio: Float)
}

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}
