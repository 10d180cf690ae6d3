package co.belrabex.hyperkyc.webCore.models

/**
 * Result of one NFC chip-read step for the web-core page: status "success" with the bytes read
 * from the chip (hex) as data, or "error" with an error code and message.
 */
data class NFCNativeResponse(
    val status: String,
    val data: Any? = null,
    val errorCode: Int? = null,
    val errorMessage: String? = null,
) : WebViewNativeResponse
