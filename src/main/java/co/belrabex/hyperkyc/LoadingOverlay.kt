/*
 * Controls a loading overlay with a spinner and an optional label, either hiding it all or setting
 * the label.
 */
package co.belrabex.hyperkyc

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible

internal class LoadingOverlay(
    overlay: FrameLayout,
    internal val spinner: ImageView,
    private val text: TextView?,
) {
    internal val overlay: View = overlay

    fun hide() {
        // Stops the spinner's animation before the overlay is hidden.
        spinner.clearAnimation()
        overlay.isVisible = false
    }

    fun showText(label: String?) {
        text?.apply {
            // A null or blank label hides the text view, and without a text view nothing happens.
            if (label.isNullOrBlank()) {
                isVisible = false
            } else {
                this.text = label
                isVisible = true
            }
        }
    }
}
