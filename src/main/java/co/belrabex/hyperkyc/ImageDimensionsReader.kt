/*
 * Produces a suspending block that reads an image file's width and height without loading its
 * pixels. It returns null for a missing file or when any throwable is raised.
 */
package co.belrabex.hyperkyc

import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal fun readImageDimensions(file: File): suspend CoroutineScope.() -> Pair<Int, Int>? = {
    try {
        if (file.exists()) {
            val bitmapFactoryOptions = BitmapFactory.Options()
            // Only the bounds are decoded, no pixel data is loaded
            bitmapFactoryOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, bitmapFactoryOptions)
            // A failed decode leaves the sizes non-positive, so the result is null. A 1920x1080
            // JPEG yields 1920 to 1080.
            if (bitmapFactoryOptions.outWidth > 0 && bitmapFactoryOptions.outHeight > 0) {
                bitmapFactoryOptions.outWidth to bitmapFactoryOptions.outHeight
            } else {
                null
            }
        } else {
            null
        }
    } catch (e: Throwable) {
        null
    }
}
