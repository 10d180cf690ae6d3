/*
 * Turns a bitmap into one BitmapDrawable and hands that same instance to every callback in array
 * order; with an empty array the drawable is built but nobody is notified.
 */
package co.belrabex.hyperkyc.ui.config

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import co.belrabex.hyperkyc.AppContext

internal class BitmapCallbackBroadcaster(
    private val callbacks: Array<out (BitmapDrawable?) -> Unit>
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        val drawable = BitmapDrawable(
            AppContext.appCtx.resources,
            bitmap
        )
        callbacks.forEach { it.invoke(drawable) }
    }
}
