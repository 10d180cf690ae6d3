package co.belrabex.hyperkyc

import android.graphics.Bitmap
import kotlin.math.abs

/** How much a captured image differs from the last preview frame: per colour channel and per block. */
internal data class BitmapDiffResult(
    val channelDiffs: List<Double>,
    val blocksDiff: Int,
)

/**
 * Compares two images on an 8x8 grid (both scaled to 64x64): the mean absolute difference of the R, G
 * and B channels, and how many of the 64 blocks differ by more than [BLOCK_THRESHOLD] on average.
 * A capture that is not the scene seen in the preview (an injected image) differs strongly.
 */
internal object BitmapComparator {
    private const val SIZE = 64
    private const val GRID = 8
    private const val BLOCK_THRESHOLD = 30.0

    fun compare(reference: Bitmap, bitmap: Bitmap): BitmapDiffResult {
        val a = pixels(reference)
        val b = pixels(bitmap)
        val channelSums = DoubleArray(3)
        val blockSums = DoubleArray(GRID * GRID)
        val cell = SIZE / GRID
        for (i in a.indices) {
            val dr = abs((a[i] shr 16 and 0xff) - (b[i] shr 16 and 0xff))
            val dg = abs((a[i] shr 8 and 0xff) - (b[i] shr 8 and 0xff))
            val db = abs((a[i] and 0xff) - (b[i] and 0xff))
            channelSums[0] += dr.toDouble()
            channelSums[1] += dg.toDouble()
            channelSums[2] += db.toDouble()
            val block = (i / SIZE / cell) * GRID + (i % SIZE) / cell
            blockSums[block] += (dr + dg + db) / 3.0
        }
        val perBlock = (cell * cell).toDouble()
        return BitmapDiffResult(
            channelDiffs = channelSums.map { it / a.size },
            blocksDiff = blockSums.count { it / perBlock > BLOCK_THRESHOLD },
        )
    }

    private fun pixels(source: Bitmap): IntArray {
        val scaled = Bitmap.createScaledBitmap(source, SIZE, SIZE, true)
        val out = IntArray(SIZE * SIZE)
        scaled.getPixels(out, 0, SIZE, 0, 0, SIZE, SIZE)
        if (scaled != source) scaled.recycle()
        return out
    }
}
