/*
 * Pairs a camera image with an optional bitmap and its rotation, size and timestamp.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy

data class CameraFrame(
    val imageProxy: ImageProxy,
    val bitmap: Bitmap?,
    val rotation: Int,
    val displayRotation: Int,
    val width: Int,
    val height: Int,
    val timestamp: Long,
) {
    fun release() {
        // A null or already recycled bitmap is skipped; the image is closed either way.
        if (bitmap?.isRecycled == false) {
            bitmap.recycle()
        }
        imageProxy.close()
    }
}
