/*
 * Callback that sets a received drawable as the background of the binding's layout view.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.graphics.drawable.Drawable

internal class SetBackgroundLambda(private val view: DocCaptureView) : (Drawable) -> Unit {
    override fun invoke(drawable: Drawable) {
        view.binding.layout.background = drawable
    }
}
