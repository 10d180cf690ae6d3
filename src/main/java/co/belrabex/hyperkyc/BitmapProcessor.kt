/*
 * Compares each incoming bitmap with a stored reference bitmap while holding this instance's lock.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap

internal open class BitmapProcessor {

    val store = FrameScorer()
    val cache = FrameBuffers()
    var bitmap: Bitmap? = null

    /**
     * Returns null while bitmap is unset; otherwise returns BitmapComparator's result for the
     * reference and input.
     */
    open suspend fun processBitmap(input: Bitmap): BitmapDiffResult? {
        return synchronized(this) {
            val theImageBitmap = bitmap ?: return null
            BitmapComparator.compare(theImageBitmap, input)
        }
    }

}
