package co.belrabex.hyperkyc

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.face.Face

/** Cuts the detected face out of the captured image. */
internal object FaceCropper {
    /** The face box, grown by a fifth of its size on each side when [padding]. */
    fun expandFaceBounds(face: Face, padding: Boolean): Rect {
        val box = Rect(face.boundingBox)
        if (padding) box.inset(-box.width() / 5, -box.height() / 5)
        return box
    }

    /** The part of [sourceBitmap] inside [bounds] (clipped to the image), or null if nothing is left. */
    fun cropBitmap(sourceBitmap: Bitmap, bounds: Rect): Bitmap? {
        val clipped = Rect(bounds)
        if (!clipped.intersect(0, 0, sourceBitmap.width, sourceBitmap.height)) return null
        return Bitmap.createBitmap(sourceBitmap, clipped.left, clipped.top, clipped.width(), clipped.height())
    }
}
