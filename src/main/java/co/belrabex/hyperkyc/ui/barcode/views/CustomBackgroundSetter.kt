package co.belrabex.hyperkyc.ui.barcode.views

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import co.belrabex.hyperkyc.BarcodeScannerBinding

/**
 * Applies the loaded background image as the overlay background of the port hole view; a failed
 * load (null) leaves the overlay colour.
 */
internal class CustomBackgroundSetter(private val scanner: BarcodeScannerView) : (Bitmap?) -> Unit {
    /**
     * While set, the port hole view draws this drawable instead of its overlay color.
     */
    override fun invoke(bitmap: Bitmap?) {
        val overlay = (scanner.binding as BarcodeScannerBinding).squareOverlay
        bitmap?.let { overlay.setCustomBackground(BitmapDrawable(overlay.resources, it)) }
    }
}
