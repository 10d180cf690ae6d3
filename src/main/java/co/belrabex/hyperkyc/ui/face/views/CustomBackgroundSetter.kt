/*
 * Gives FaceCaptureView a callback that hands a drawable to the cutout overlay as its custom
 * background.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.graphics.drawable.Drawable

internal fun FaceCaptureView.customBackgroundSetter(): (Drawable) -> Unit = { bg ->
    binding.cutoutOverlay.setCustomBackground(bg)
}
