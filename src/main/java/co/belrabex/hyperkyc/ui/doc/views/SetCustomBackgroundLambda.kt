/*
 * Callback that passes a received drawable to the document overlay's setCustomBackground.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.graphics.drawable.Drawable

internal class SetCustomBackgroundLambda(private val view: DocCaptureView) : (Drawable) -> Unit {
    override fun invoke(drawable: Drawable) {
        view.binding.docOverlay.setCustomBackground(drawable)
    }
}
