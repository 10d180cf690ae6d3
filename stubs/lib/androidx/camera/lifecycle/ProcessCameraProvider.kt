// Stands in for the device camera (CameraX, androidx.camera:camera-lifecycle). No camera exists under Robolectric:
// this camera shows pictures read from image files. The one setting is the system property `hk.camera.images`, a
// comma-separated list of image paths, read at each bind and at each frame (the user may hold up another picture). Every FRAME_INTERVAL_MS the camera shows the next picture
// of the list (cycling) to its Preview and ImageAnalysis use cases, each at the size CameraX would give it: the
// ImageAnalysis's ResolutionSelector bound size where one is set, else CameraX's default 640x480, upright for the
// target rotation. A picture is what the screen shows, and a camera frame holds more than that (PreviewView fills the
// screen with the frame's centre): the picture is scaled to fit the frame, centred, and the rest of the frame continues
// the picture's edge pixels. ImageCapture takes the picture on show at its full size. Frames
// flow only while the lifecycle owner is at least STARTED and stop on unbind, unbindAll or ON_DESTROY. With no
// images set there is no camera: bindToLifecycle throws IllegalArgumentException, as CameraX does when no camera
// matches the selector.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class ProcessCameraProvider private constructor() {
    private var camera: StandInCamera? = null

    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase,
    ): Camera {
        val pictures = readPictures()
        require(pictures.isNotEmpty()) { "Provided camera selector unable to resolve a camera for the given use case" }
        var bound = camera
        // One camera at a time: binding for another owner closes the camera of the previous one.
        if (bound == null || bound.closed || bound.lifecycleOwner !== lifecycleOwner) {
            bound?.close()
            bound = StandInCamera(lifecycleOwner, pictures)
            camera = bound
        }
        bound.pictures = pictures
        useCases.forEach { bound.attach(it) }
        return bound
    }

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { it.camera?.detach(it) }
    }

    fun unbindAll() {
        camera?.close()
        camera = null
    }

    companion object {
        const val IMAGES_PROPERTY = "hk.camera.images"
        private val instance by lazy { ProcessCameraProvider() }

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}

internal fun readPictures() = System.getProperty(ProcessCameraProvider.IMAGES_PROPERTY).orEmpty().split(',')
    .map { it.trim() }.filter { it.isNotEmpty() }

internal class StandInCamera(
    val lifecycleOwner: LifecycleOwner,
    @Volatile var pictures: List<String>,
) : Camera, CameraInfo, CameraControl, LifecycleEventObserver {
    override val cameraInfo: CameraInfo get() = this
    override val cameraControl: CameraControl get() = this

    private val useCases = CopyOnWriteArrayList<UseCase>()
    private val decoded = HashMap<String, Bitmap?>()
    private val scaled = HashMap<Triple<Bitmap, Int, Int>, Bitmap>()
    private var index = -1

    @Volatile
    private var current: Bitmap? = null

    @Volatile
    var closed = false
        private set

    @Volatile
    private var zoomRatio = 1f

    /** Crop region in picture pixels (the active array is the picture), set through Camera2CameraControl. */
    @Volatile
    var cropRegion: Rect? = null

    private val ticker =
        TICKER.scheduleAtFixedRate({ runCatching { tick() } }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    private val isOpen get() = !closed && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun attach(useCase: UseCase) {
        useCase.camera?.takeIf { it !== this }?.detach(useCase)
        useCase.camera = this
        useCases.addIfAbsent(useCase)
    }

    fun detach(useCase: UseCase) {
        useCases.remove(useCase)
        if (useCase.camera === this) useCase.camera = null
    }

    fun close() {
        if (closed) return
        closed = true
        ticker.cancel(false)
        useCases.toList().forEach(::detach)
        lifecycleOwner.lifecycle.removeObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) close()
    }

    override fun setZoomRatio(ratio: Float) {
        zoomRatio = ratio.coerceAtLeast(1f)
    }

    /** The picture on show, or the first one if none has been shown yet; null while the camera is not open. */
    fun captureFrame(): Bitmap? = if (isOpen) current ?: picture(0) else null

    @Suppress("UNCHECKED_CAST")
    fun <T> characteristic(key: CameraCharacteristics.Key<T>): T? = when (key) {
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL ->
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL
        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE ->
            decode(pictures[0])?.let { Rect(0, 0, it.width, it.height) }
        else -> null
    } as T?

    private fun tick() {
        if (!isOpen) return
        readPictures().takeIf { it.isNotEmpty() }?.let { pictures = it }
        val frame = picture(++index) ?: return
        current = frame
        val timestamp = System.nanoTime()
        for (useCase in useCases) {
            when (useCase) {
                is Preview -> useCase.show(sized(frame, DEFAULT_SIZE, useCase.targetRotation))
                is ImageAnalysis -> useCase.offer(
                    sized(frame, useCase.resolutionSelector?.resolutionStrategy?.boundSize ?: DEFAULT_SIZE, useCase.targetRotation),
                    timestamp,
                )
            }
        }
    }

    /** [picture] fitted into a frame of [size] (upright for [rotation]), the sides continuing its edge pixels. */
    private fun sized(picture: Bitmap, size: Size, rotation: Int): Bitmap {
        val portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
        val w = if (portrait) minOf(size.width, size.height) else maxOf(size.width, size.height)
        val h = size.width + size.height - w
        if (picture.width == w && picture.height == h) return picture
        val key = Triple(picture, w, h)
        scaled[key]?.let { return it }
        val scale = minOf(w.toFloat() / picture.width, h.toFloat() / picture.height)
        val sw = (picture.width * scale).roundToInt().coerceIn(1, w)
        val sh = (picture.height * scale).roundToInt().coerceIn(1, h)
        val inner = Rect((w - sw) / 2, (h - sh) / 2, (w - sw) / 2 + sw, (h - sh) / 2 + sh)
        val (pw, ph) = picture.width to picture.height
        val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(frame).apply {
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            drawBitmap(picture, null, inner, paint)
            drawBitmap(picture, Rect(0, 0, 1, ph), Rect(0, inner.top, inner.left, inner.bottom), paint)
            drawBitmap(picture, Rect(pw - 1, 0, pw, ph), Rect(inner.right, inner.top, w, inner.bottom), paint)
            drawBitmap(picture, Rect(0, 0, pw, 1), Rect(inner.left, 0, inner.right, inner.top), paint)
            drawBitmap(picture, Rect(0, ph - 1, pw, ph), Rect(inner.left, inner.bottom, inner.right, h), paint)
        }
        if (scaled.size >= MAX_SCALED) scaled.clear()
        scaled[key] = frame
        return frame
    }

    /** Picture [i] of the cycle, cut to the crop region and then to the centre 1/zoom of it. */
    private fun picture(i: Int): Bitmap? {
        val list = pictures
        val full = decode(list[i % list.size]) ?: return null
        val region = cropRegion?.let { Rect(it).apply { intersect(0, 0, full.width, full.height) } }
            ?.takeIf { !it.isEmpty } ?: Rect(0, 0, full.width, full.height)
        val w = (region.width() / zoomRatio).roundToInt().coerceAtLeast(1)
        val h = (region.height() / zoomRatio).roundToInt().coerceAtLeast(1)
        if (w == full.width && h == full.height) return full
        return Bitmap.createBitmap(full, region.centerX() - w / 2, region.centerY() - h / 2, w, h)
    }

    private fun decode(path: String): Bitmap? = synchronized(decoded) {
        decoded.getOrPut(path) {
            val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return@getOrPut null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.copy(Bitmap.Config.ARGB_8888, false)
        }
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 33L
        const val MAX_SCALED = 16
        val DEFAULT_SIZE = Size(640, 480)
        val TICKER =
            Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
    }
}
