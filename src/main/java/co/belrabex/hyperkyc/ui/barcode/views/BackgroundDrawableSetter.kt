package co.belrabex.hyperkyc.ui.barcode.views

import android.graphics.drawable.Drawable

/**
 * Applies the given drawable as the background of the scanner's root view.
 */
internal class BackgroundDrawableSetter(private val scanner: BarcodeScannerView) : (Drawable) -> Unit {
    override fun invoke(drawable: Drawable) {
        scanner.binding.root.background = drawable
    }
}
