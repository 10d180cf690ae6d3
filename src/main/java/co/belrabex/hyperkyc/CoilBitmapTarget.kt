/*
 * Adapts Coil's `Target` to two lambdas: success converts the drawable to a bitmap and passes it
 * on, error calls the error lambda, and start does nothing.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import coil.target.Target

class CoilBitmapTarget(
    private val onErrorCallback: () -> Unit,
    private val onSuccessCallback: (bitmap: Bitmap) -> Unit,
) : Target {

    override fun onStart(placeholder: Drawable?) = Unit

    override fun onError(error: Drawable?) = this.onErrorCallback()

    override fun onSuccess(result: Drawable) = this.onSuccessCallback(result.toBitmap())
}
