package co.belrabex.hyperkyc.webCore.models

/**
 * Result of one document-capture step for the web-core page: the OCR answer and the captured
 * file on success, or an error code and message when the step fails or is cancelled.
 */
data class DocumentNativeResponse(
    val responseBody: String? = null,
    val responseHeaders: String? = null,
    val imageUri: String? = null,
    val attemptsCount: Int = 0,
    val latitude: String? = null,
    val longitude: String? = null,
    val metadata: String? = null,
    val barcodeValue: String? = null,
    val errorCode: Int? = null,
    val errorMessage: String? = null,
    val userCancelled: Boolean = false,
) : WebViewNativeResponse
