/*
 * Runs the owner's per-bitmap processing on two bitmaps in parallel on the Default dispatcher and
 * merges both results with combineResults.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private class DualBitmapTask(private val owner: FrameProcessor, private val bitmapA: Bitmap, private val bitmapB: Bitmap) {

    suspend fun run(): Triple<List<Float>, Bitmap, Bitmap?> = coroutineScope {
        val taskA = async(Dispatchers.Default) {
            owner.processSingleBitmapAsync(bitmapA)
        }

        val taskB = async(Dispatchers.Default) {
            owner.processSingleBitmapAsync(bitmapB)
        }

        // Both tasks start before either is awaited, so they overlap. If one fails, coroutineScope
        // cancels the other and rethrows.
        val (resultA, processedA) = taskA.await()
        val (resultB, processedB) = taskB.await()

        val combinedResult = owner.combineResults(resultA, resultB)
        Triple(combinedResult, processedA, processedB)
    }
}
