package co.belrabex.hyperkyc.ui.barcode.config

/**
 * Flat string constants for Barcode screen config keys.
 */
object BarcodeTextConfigKeys {

    // qrInstructions screen
    const val QR_INSTRUCTIONS_TITLE = "qrInstructions_title"
    const val QR_INSTRUCTIONS_DESC = "qrInstructions_desc"
    const val QR_INSTRUCTIONS_BUTTON = "qrInstructions_button"

    // qrCapture screen
    const val QR_CAPTURE_TITLE = "qrCapture_title"
    const val QR_CAPTURE_DESC = "qrCapture_desc"
    /**
     * Each value is the screen prefix, an underscore and the field name, e.g. qrCapture_skipText.
     */
    const val QR_CAPTURE_SKIP_TEXT = "qrCapture_skipText"
}
