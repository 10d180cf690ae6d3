package co.belrabex.hyperkyc.webCore.models

/**
 * Result of one selfie step for the web-core page: the liveness answer (body, headers, video link)
 * and the captured image on success, or an error code and message when the step fails or is
 * cancelled.
 */
data class FaceNativeResponse(
    val responseBody: String? = null,
    val errorMessage: String? = null,
    val errorCode: Int? = null,
    val userCancelled: Boolean = false,
    val responseHeaders: String? = null,
    val imageUri: String? = null,
    val attemptsCount: Int = 0,
    val videoUrl: String? = null,
    val capturedTimestamp: String? = null,
    val tokenizedHeaders: String? = null,
    val tokenizedParams: String? = null,
) : WebViewNativeResponse
