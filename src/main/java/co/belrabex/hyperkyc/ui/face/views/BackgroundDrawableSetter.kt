/*
 * Gives FaceCaptureView a callback that sets any drawable it receives as the content layout's
 * background.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.graphics.drawable.Drawable

internal fun FaceCaptureView.backgroundDrawableSetter(): (Drawable) -> Unit = { bg ->
    binding.contentLayout.background = bg
}
