// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (barcode-scanning-common):
// the members the SDK reads, filled from a ZXing result by ZxingBarcodeScanner (BarcodeScanning.kt).
package com.google.mlkit.vision.barcode.common

import androidx.annotation.IntDef

class Barcode(
    val rawValue: String?,
    val displayValue: String?,
    val rawBytes: ByteArray?,
    @BarcodeFormat val format: Int,
) {
    @IntDef(FORMAT_DATA_MATRIX, FORMAT_QR_CODE, FORMAT_PDF417, FORMAT_AZTEC)
    @Retention(AnnotationRetention.SOURCE)
    annotation class BarcodeFormat

    companion object {
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_QR_CODE = 256
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096
    }
}
