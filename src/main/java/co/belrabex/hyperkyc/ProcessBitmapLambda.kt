/*
 * Runs the FrameProcessor on one bitmap: points are extracted first, then the transformed bitmap
 * is returned paired with them.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap

class ProcessBitmapLambda(
    private val processor: FrameProcessor, private val bitmap: Bitmap
) {
    operator fun invoke(): Pair<List<IntArray>, Bitmap> {
        val convexHull = processor.extractPoints(bitmap)
        val annotatedBitmap = processor.transformBitmap(bitmap)
        return convexHull to annotatedBitmap
    }
}
