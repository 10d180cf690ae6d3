/*
 * Builds an ML Kit barcode scanner client limited to the formats given at construction, handing
 * out a fresh client on each call.
 */
package co.belrabex.hyperkyc

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning

internal class BarcodeScannerFactory(private val barcodeFormats: IntArray) : () -> BarcodeScanner {
    override fun invoke(): BarcodeScanner {
        // The first format goes in on its own and the rest as a vararg, so an empty formats array
        // throws IndexOutOfBoundsException.
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(barcodeFormats[0], *barcodeFormats.drop(1).toIntArray())
            .build()
        return BarcodeScanning.getClient(options)
    }
}
