package co.belrabex.hyperkyc

/**
 * Raw value and format of a scanned barcode.
 */
internal data class BarcodeResult(
    val rawValue: String,
    val format: Int,
)
