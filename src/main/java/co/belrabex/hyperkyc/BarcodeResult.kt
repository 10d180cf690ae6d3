package co.belrabex.hyperkyc

/**
 * Raw value and format of a scanned barcode.
 */
data class BarcodeResult(
    val rawValue: String,
    val format: Int,
)
