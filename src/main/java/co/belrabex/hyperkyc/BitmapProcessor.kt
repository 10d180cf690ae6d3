package co.belrabex.hyperkyc

import android.graphics.Bitmap

internal open class BitmapProcessor {

    val store = FrameScorer()
    val cache = FrameBuffers()
    var bitmap: Bitmap? = null

    open suspend fun processBitmap(input: Bitmap): BitmapDiffResult? {
        // Without a reference bitmap there is nothing to compare, so null.
        val theImageBitmap = bitmap ?: return null
        return BitmapComparator.compare(theImageBitmap, input)
    }

}
