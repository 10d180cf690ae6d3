package co.belrabex.hyperkyc.ui.barcode.views

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import co.belrabex.hyperkyc.BarcodeScannerBinding

/**
 * Applies the loaded background image as the background of the scanner's root view; a failed
 * load (null) leaves the background colour.
 */
internal class BackgroundDrawableSetter(private val scanner: BarcodeScannerView) : (Bitmap?) -> Unit {
    /**
     * Throws ClassCastException if the binding is of another type.
     */
    override fun invoke(bitmap: Bitmap?) {
        val root = (scanner.binding as BarcodeScannerBinding).root
        bitmap?.let { root.background = BitmapDrawable(root.resources, it) }
    }
}
