/*
 * Wraps each received bitmap in a BitmapDrawable built with the application's resources and sets
 * it as the target view group's background, replacing any earlier one.
 */
package co.belrabex.hyperkyc.ui.config

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import co.belrabex.hyperkyc.AppContext

internal class BackgroundSetter(private val targetView: ViewGroup) : (Bitmap) -> Unit {

    override fun invoke(bitmap: Bitmap) {
        targetView.background = BitmapDrawable(
            AppContext.appCtx.resources,
            bitmap
        )
    }
}
