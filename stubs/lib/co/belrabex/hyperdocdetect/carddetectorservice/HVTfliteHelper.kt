// Stand-in for the maker's card-detector library (hyperdocdetect: HVTfliteHelper runs a TFLite card
// model that cannot be had). This one finds the card from the image's own pixels:
//   The image is sampled on a GRID x GRID grid of cell luminances. The background is the mean
//   luminance of the grid's outer ring; a cell belongs to the card when it differs from that mean by
//   more than 40 (0..255). The card's box is the bounding box of those cells, and its score is the
//   share of the box's cells that belong to the card. No cell, or a score under 0.5 (scattered
//   texture rather than one solid card), means no card (null). Each edge of the box is then moved
//   onto the card's pixel edge: the first pixel line, from one cell outside the box inwards, on which
//   most pixels across the box differ from the background. Coordinates are normalised to 0..1 of the
//   image itself; tfliteInputShapeHeight is 0, as no model input (and no padding of it) lies between.
//   As with the real model, nothing is detected before initialiseDetector has been called.
package co.belrabex.hyperdocdetect.carddetectorservice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import co.belrabex.hyperdocdetect.carddetectorservice.models.HVCardDetectorInput
import co.belrabex.hyperdocdetect.carddetectorservice.models.HVCardDetectorResult
import kotlin.math.abs

class HVTfliteHelper private constructor() {

    @Volatile
    private var initialised = false

    /** The stand-in has no model file to load: it only notes that the detector is ready. */
    fun initialiseDetector(context: Context) {
        initialised = context.applicationContext != null
    }

    fun detectCard(input: HVCardDetectorInput): HVCardDetectorResult? {
        val bitmap = input.bitmap
        if (!initialised || bitmap.width < GRID || bitmap.height < GRID) return null
        val luma = Array(GRID) { row ->
            FloatArray(GRID) { col -> cellLuminance(bitmap, col, row) }
        }
        var ringSum = 0f
        var ringCount = 0
        for (row in 0 until GRID) for (col in 0 until GRID) {
            if (row == 0 || col == 0 || row == GRID - 1 || col == GRID - 1) {
                ringSum += luma[row][col]; ringCount++
            }
        }
        val background = ringSum / ringCount
        var left = GRID; var top = GRID; var right = -1; var bottom = -1
        for (row in 0 until GRID) for (col in 0 until GRID) {
            if (abs(luma[row][col] - background) > THRESHOLD) {
                if (col < left) left = col
                if (col > right) right = col
                if (row < top) top = row
                if (row > bottom) bottom = row
            }
        }
        if (right < 0) return null
        var inside = 0
        for (row in top..bottom) for (col in left..right) {
            if (abs(luma[row][col] - background) > THRESHOLD) inside++
        }
        val score = inside.toFloat() / ((right - left + 1) * (bottom - top + 1))
        if (score < MIN_SCORE) return null
        val w = bitmap.width
        val h = bitmap.height
        val rows = top * h / GRID until (bottom + 1) * h / GRID
        val cols = left * w / GRID until (right + 1) * w / GRID
        val isCard = { x: Int, y: Int -> abs(luminance(bitmap.getPixel(x, y)) - background) > THRESHOLD }
        val x0 = edge(maxOf(left - 1, 0) * w / GRID, (left + 1) * w / GRID, rows) { x, y -> isCard(x, y) }
        val x1 = edge(minOf(right + 2, GRID) * w / GRID - 1, right * w / GRID, rows) { x, y -> isCard(x, y) } + 1
        val y0 = edge(maxOf(top - 1, 0) * h / GRID, (top + 1) * h / GRID, cols) { y, x -> isCard(x, y) }
        val y1 = edge(minOf(bottom + 2, GRID) * h / GRID - 1, bottom * h / GRID, cols) { y, x -> isCard(x, y) } + 1
        return HVCardDetectorResult(
            x0.toFloat() / w,
            y0.toFloat() / h,
            x1.toFloat() / w,
            y1.toFloat() / h,
            score,
            0,
        )
    }

    /** The first line from [from] towards [to] on which most of EDGE_SAMPLES points across [span] are card; else [to]. */
    private fun edge(from: Int, to: Int, span: IntRange, isCard: (Int, Int) -> Boolean): Int {
        val step = if (to >= from) 1 else -1
        val samples = (0 until EDGE_SAMPLES).map { span.first + it * (span.last - span.first) / (EDGE_SAMPLES - 1) }
        var line = from
        while (line != to) {
            if (samples.count { isCard(line, it) } * 2 > EDGE_SAMPLES) return line
            line += step
        }
        return to
    }

    private fun luminance(p: Int) = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)

    private fun cellLuminance(bitmap: Bitmap, col: Int, row: Int): Float {
        val x0 = col * bitmap.width / GRID
        val y0 = row * bitmap.height / GRID
        val x1 = (col + 1) * bitmap.width / GRID
        val y1 = (row + 1) * bitmap.height / GRID
        val stepX = maxOf(1, (x1 - x0) / SAMPLES)
        val stepY = maxOf(1, (y1 - y0) / SAMPLES)
        var sum = 0f
        var n = 0
        var y = y0
        while (y < y1) {
            var x = x0
            while (x < x1) {
                val p = bitmap.getPixel(x, y)
                sum += luminance(p)
                n++
                x += stepX
            }
            y += stepY
        }
        return sum / n
    }

    companion object {
        private const val GRID = 32
        private const val SAMPLES = 4
        private const val THRESHOLD = 40f
        private const val MIN_SCORE = 0.5f
        private const val EDGE_SAMPLES = 32

        @Volatile
        private var instance: HVTfliteHelper? = null

        @JvmStatic
        fun getInstance(): HVTfliteHelper =
            instance ?: synchronized(this) { instance ?: HVTfliteHelper().also { instance = it } }
    }
}
