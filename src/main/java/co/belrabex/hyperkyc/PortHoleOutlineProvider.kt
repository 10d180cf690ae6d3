/*
 * Gives a view an oval outline that follows the port hole's circle, shrunk by inset on every side.
 */
package co.belrabex.hyperkyc

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import co.belrabex.hyperkyc.ui.face.overlay.FacePortHoleView

class PortHoleOutlineProvider(private val portHoleView: FacePortHoleView, private val inset: Float) :
    ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The bounds are read on every call, so the outline follows the port hole's current
        // circle.
        val bounds = portHoleView.circleBounds
        // toInt truncates toward zero, so with left 10.7f and inset 4f the left edge becomes 14.
        outline.setOval(
            (bounds.left + inset).toInt(),
            (bounds.top + inset).toInt(),
            (bounds.right - inset).toInt(),
            (bounds.bottom - inset).toInt()
        )
    }
}
