// Stand-in for the maker's card-detector library (hyperdocdetect: HVTfliteHelper runs a TFLite card
// model that cannot be had). This one finds the card from the image's own pixels:
//   The image is sampled on a GRID x GRID grid of cell luminances. The background is the mean
//   luminance of the grid's outer ring; a cell belongs to the card when it differs from that mean by
//   more than 40 (0..255). The card's box is the bounding box of those cells, and its score is the
//   share of the box's cells that belong to the card. No cell, or a score under 0.5 (scattered
//   texture rather than one solid card), means no card (null). Coordinates are normalised to 0..1 of
//   the image; tfliteInputShapeHeight is GRID, the height of the grid the image is read through.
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
        return HVCardDetectorResult(
            left.toFloat() / GRID,
            top.toFloat() / GRID,
            (right + 1).toFloat() / GRID,
            (bottom + 1).toFloat() / GRID,
            score,
            GRID,
        )
    }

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
                sum += 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)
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

        @Volatile
        private var instance: HVTfliteHelper? = null

        @JvmStatic
        fun getInstance(): HVTfliteHelper =
            instance ?: synchronized(this) { instance ?: HVTfliteHelper().also { instance = it } }
    }
}
