package co.belrabex.hyperkyc.ui.barcode.views

import android.graphics.drawable.Drawable
import co.belrabex.hyperkyc.BarcodeScannerBinding

/**
 * Applies the given drawable as the background of the scanner's root view.
 */
internal class BackgroundDrawableSetter(private val scanner: BarcodeScannerView) : (Drawable) -> Unit {
    /**
     * Throws ClassCastException if the binding is of another type.
     */
    override fun invoke(drawable: Drawable) {
        (scanner.binding as BarcodeScannerBinding).root.background = drawable
    }
}
