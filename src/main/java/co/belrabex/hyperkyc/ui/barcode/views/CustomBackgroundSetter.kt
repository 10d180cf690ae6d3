package co.belrabex.hyperkyc.ui.barcode.views

import android.graphics.drawable.Drawable

/**
 * Applies the given drawable as the overlay background of the port hole view.
 */
internal class CustomBackgroundSetter(private val scanner: BarcodeScannerView) : (Drawable) -> Unit {
    /**
     * While set, the port hole view draws this drawable instead of its overlay color.
     */
    override fun invoke(drawable: Drawable) {
        scanner.binding.squareOverlay.setCustomBackground(drawable)
    }
}
