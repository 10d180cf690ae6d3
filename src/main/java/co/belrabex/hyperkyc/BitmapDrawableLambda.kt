/*
 * Wraps the given bitmap in a BitmapDrawable built with the application context's resources.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

internal class BitmapDrawableLambda : (Bitmap) -> Unit {

    override fun invoke(image: Bitmap) {
        val appCtx = AppContext.appCtx
        BitmapDrawable(appCtx.resources, image)
        throw NullPointerException()
    }
}
