// Stands in for the device camera (CameraX, androidx.camera:camera-core): the analysis frame handed to an
// ImageAnalysis.Analyzer. A frame is made from one picture of the camera stand-in (see ProcessCameraProvider):
// its pixels are given as YUV_420_888 planes (BT.601, chroma from the top-left pixel of each 2x2 block), as an
// android.media.Image over the same planes, and as a Bitmap.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import java.nio.ByteBuffer

/**
 * Turns a Bitmap into the analysis frame. BitmapImageProxy builds YUV_420_888 planes lazily, with
 * luma per pixel and chroma from the top-left pixel of each 2x2 block, and offers the same planes
 * as an android.media.Image. Closing it runs the owner's callback once.
 */
interface ImageInfo {
    val rotationDegrees: Int
    val timestamp: Long
}

interface ImageProxy : AutoCloseable {
    val format: Int
    val width: Int
    val height: Int
    var cropRect: Rect
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val image: Image?

    fun toBitmap(): Bitmap

    override fun close()

    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }
}

/** A frame over [source]; [onClose] runs once, when the consumer closes the frame. */
internal class BitmapImageProxy(
    private val source: Bitmap,
    override val imageInfo: ImageInfo,
    private val onClose: () -> Unit,
) : ImageProxy {
    override val format = ImageFormat.YUV_420_888
    override val width = source.width
    override val height = source.height
    override var cropRect = Rect(0, 0, width, height)
    private var closed = false

    override val planes: Array<ImageProxy.PlaneProxy> by lazy {
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        val cw = (width + 1) / 2
        val ch = (height + 1) / 2
        val y = ByteArray(width * height)
        val u = ByteArray(cw * ch)
        val v = ByteArray(cw * ch)
        for (row in 0 until height) for (col in 0 until width) {
            val p = pixels[row * width + col]
            val r = (p shr 16) and 0xff
            val g = (p shr 8) and 0xff
            val b = p and 0xff
            y[row * width + col] = (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val i = (row / 2) * cw + col / 2
                u[i] = (-0.169 * r - 0.331 * g + 0.5 * b + 128).toInt().coerceIn(0, 255).toByte()
                v[i] = (0.5 * r - 0.419 * g - 0.081 * b + 128).toInt().coerceIn(0, 255).toByte()
            }
        }
        arrayOf(YuvPlane(y, width), YuvPlane(u, cw), YuvPlane(v, cw))
    }

    override val image: Image by lazy { MediaImage() }

    /**
     * Unlike CameraX, which converts the frame's YUV data, this returns a copy of the source
     * bitmap, so it keeps colour detail that the subsampled planes lose.
     */
    override fun toBitmap(): Bitmap = source.copy(Bitmap.Config.ARGB_8888, true)

    override fun close() {
        if (closed) return
        closed = true
        onClose()
    }

    private class YuvPlane(private val bytes: ByteArray, override val rowStride: Int) : ImageProxy.PlaneProxy {
        override val pixelStride = 1
        override val buffer: ByteBuffer get() = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    }

    private inner class MediaImage : Image() {
        init {
            mIsImageValid = true
        }

        override fun getFormat() = this@BitmapImageProxy.format
        override fun getWidth() = this@BitmapImageProxy.width
        override fun getHeight() = this@BitmapImageProxy.height
        override fun getTimestamp() = imageInfo.timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = this@BitmapImageProxy.planes.map { p ->
            object : Image.Plane() {
                override fun getRowStride() = p.rowStride
                override fun getPixelStride() = p.pixelStride
                override fun getBuffer(): ByteBuffer = p.buffer
            }
        }.toTypedArray()

        override fun close() = this@BitmapImageProxy.close()
    }
}
