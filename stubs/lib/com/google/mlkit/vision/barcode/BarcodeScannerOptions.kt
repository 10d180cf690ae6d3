// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions: keeps the requested
// formats (ML Kit's Barcode.FORMAT_* bit values) for ZxingBarcodeScanner.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val formats: IntArray) {
    class Builder {
        private var formats = IntArray(0)

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = intArrayOf(format, *moreFormats)
            return this
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
