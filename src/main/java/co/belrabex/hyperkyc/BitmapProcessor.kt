package co.belrabex.hyperkyc

import android.graphics.Bitmap

open class BitmapProcessor {

    val store = FrameScorer()
    val cache = FrameBuffers()
    var bitmap: Bitmap? = null

    open suspend fun processBitmap(input: Bitmap): CameraConfig? {
        // Without a reference bitmap there is nothing to compare, so null.
        val theImageBitmap = bitmap ?: return null
        return BitmapComparator.compare(theImageBitmap, input)
    }

}
