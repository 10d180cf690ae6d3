// Stand-in for ML Kit face detection's FaceDetection.getClient (com.google.mlkit:face-detection is
// served by no registry here). The client finds "faces" from the image's own pixels by this rule:
//  1. The image is sampled on a grid in upright orientation (InputImage rotation applied); a
//     Bitmap is read in colour, a media Image or NV21/YV12 buffer by its luma (Y) plane.
//  2. A cell is "foreground" when its mean absolute channel difference from the mean colour of the
//     image border (outer 5%) exceeds 40 (of 255).
//  3. Columns holding at least 2 foreground cells form runs (one-column gaps bridged); each run's
//     rows with at least 2 foreground cells give its box. A box is a face when its width is at
//     least minFaceSize of the image width and at least 40% of its cells are foreground.
//     Two separated regions give two faces; a blank or uniform image gives none.
//  4. Head angles from the region's shape, in degrees: Y (yaw) = horizontal centroid offset from
//     the box centre, X (pitch) = vertical offset, both as a fraction of the half box times 90;
//     Z (roll) = slope between the centroids of the region's left and right halves.
// process() computes synchronously and returns a completed Task; after close() it fails.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import kotlin.math.abs
import kotlin.math.atan2

object FaceDetection {
    @JvmStatic
    fun getClient(): FaceDetector = getClient(FaceDetectorOptions.Builder().build())

    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = PixelFaceDetector(options)
}

private class PixelFaceDetector(private val options: FaceDetectorOptions) : FaceDetector {
    @Volatile
    private var closed = false

    override fun process(image: InputImage): Task<List<Face>> {
        if (closed) return Tasks.forException(MlKitException("This detector is already closed!", MlKitException.UNAVAILABLE))
        return try {
            Tasks.forResult(findFaces(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    override fun close() {
        closed = true
    }

    /** Returns the pixel at source (x, y) as 0xRRGGBB, or null when the image cannot be read. */
    private fun pixelReader(image: InputImage): ((Int, Int) -> Int)? {
        image.bitmapInternal?.let { bitmap: Bitmap -> return { x, y -> bitmap.getPixel(x, y) and 0xFFFFFF } }
        image.mediaImage?.planes?.firstOrNull()?.let { plane ->
            val buffer = plane.buffer
            return { x, y -> gray(buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt()) }
        }
        image.byteBuffer?.let { buffer -> return { x, y -> gray(buffer.get(y * image.width + x).toInt()) } }
        return null
    }

    private fun gray(luma: Int): Int = (luma and 0xFF) * 0x010101

    private fun findFaces(image: InputImage): List<Face> {
        val w = image.width
        val h = image.height
        val rotation = ((image.rotationDegrees % 360) + 360) % 360
        val upW = if (rotation % 180 == 0) w else h
        val upH = if (rotation % 180 == 0) h else w
        val read = pixelReader(image) ?: return emptyList()
        val step = maxOf(1, maxOf(upW, upH) / if (options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) 240 else 120)
        val cols = upW / step
        val rows = upH / step
        if (cols < 3 || rows < 3) return emptyList()
        // Upright (u, v) back to source (x, y) for the clockwise rotation that makes the image upright.
        val px = IntArray(cols * rows) { i ->
            val u = (i % cols) * step
            val v = (i / cols) * step
            when (rotation) {
                90 -> read(v, h - 1 - u)
                180 -> read(w - 1 - u, h - 1 - v)
                270 -> read(w - 1 - v, u)
                else -> read(u, v)
            }
        }
        val ring = maxOf(1, minOf(cols, rows) / 20)
        val mean = LongArray(3)
        var n = 0
        for (r in 0 until rows) for (c in 0 until cols) {
            if (r < ring || c < ring || r >= rows - ring || c >= cols - ring) {
                val p = px[r * cols + c]
                mean[0] += (p shr 16) and 0xFF; mean[1] += (p shr 8) and 0xFF; mean[2] += p and 0xFF
                n++
            }
        }
        val mr = mean[0] / n; val mg = mean[1] / n; val mb = mean[2] / n
        val mask = BooleanArray(px.size) { i ->
            val p = px[i]
            (abs(((p shr 16) and 0xFF) - mr) + abs(((p shr 8) and 0xFF) - mg) + abs((p and 0xFF) - mb)) / 3 > 40
        }
        val colCount = IntArray(cols) { c -> (0 until rows).count { mask[it * cols + c] } }
        val faces = mutableListOf<Face>()
        var c = 0
        while (c < cols) {
            if (colCount[c] < 2) { c++; continue }
            val start = c
            while (c < cols && (colCount[c] >= 2 || (c + 1 < cols && colCount[c + 1] >= 2))) c++
            regionFace(mask, cols, rows, start, c - 1, step, upW, upH)?.let(faces::add)
        }
        return faces
    }

    private fun regionFace(mask: BooleanArray, cols: Int, rows: Int, c0: Int, c1: Int, step: Int, upW: Int, upH: Int): Face? {
        val inRun = { r: Int -> (c0..c1).count { mask[r * cols + it] } }
        val top = (0 until rows).firstOrNull { inRun(it) >= 2 } ?: return null
        val bottom = (rows - 1 downTo 0).first { inRun(it) >= 2 }
        val boxW = c1 - c0 + 1
        val boxH = bottom - top + 1
        if (boxW * step < options.minFaceSize * upW) return null
        val midC = (c0 + c1) / 2f
        var count = 0; var sx = 0f; var sy = 0f
        var nl = 0; var lx = 0f; var ly = 0f; var nr = 0; var rx = 0f; var ry = 0f
        for (r in top..bottom) for (col in c0..c1) {
            if (!mask[r * cols + col]) continue
            count++; sx += col; sy += r
            if (col < midC) { nl++; lx += col; ly += r } else if (col > midC) { nr++; rx += col; ry += r }
        }
        if (count < 0.4f * boxW * boxH) return null
        val yaw = (sx / count - midC) / (boxW / 2f) * 90f
        val pitch = ((top + bottom) / 2f - sy / count) / (boxH / 2f) * 90f
        val roll = if (nl == 0 || nr == 0) 0f else
            Math.toDegrees(atan2((ry / nr - ly / nl).toDouble(), (rx / nr - lx / nl).toDouble())).toFloat()
        val box = Rect(c0 * step, top * step, minOf(upW, (c1 + 1) * step), minOf(upH, (bottom + 1) * step))
        return Face(box, pitch, yaw, roll)
    }
}
