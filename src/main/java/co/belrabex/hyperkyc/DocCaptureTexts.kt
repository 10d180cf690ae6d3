/*
 * Groups the capture screen's strings: title and description, hint, document detection and
 * distance guidance, barcode progress, auto-capture status and loader text.
 */
package co.belrabex.hyperkyc

internal data class DocCaptureTexts(
    val captureTitle: String,
    val captureDesc: String,
    val hintText: String,
    val docFound: String,
    val docNotFound: String,
    val moveCloser: String,
    val moveAwayFromCamera: String,
    val moveAwayFromEdge: String,
    val scanningBarcode: String,
    val barcodeScanned: String,
    val autoCaptureWait: String,
    val autoCaptureError: String,
    val loaderTitle: String,
    val loaderDesc: String,
)
