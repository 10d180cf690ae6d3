package co.belrabex.hyperkyc.webCore.models

/**
 * Result of one barcode step for the web-core page: result is the JSON {"status", "qr"} of a scan
 * or a skip; error, errorCode and notifyUser describe a step that ended without one.
 */
data class BarcodeNativeResponse(
    val result: String? = null,
    val error: String? = null,
    val errorCode: Int? = null,
    val notifyUser: Boolean = false,
) : WebViewNativeResponse
