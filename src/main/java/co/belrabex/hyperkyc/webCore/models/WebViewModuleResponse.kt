package co.belrabex.hyperkyc.webCore.models

/** The web-view module's result: what its page handed in, or why it ended without one. */
data class WebViewModuleResponse(
    val result: String? = null,
    val errorCode: Int? = null,
    val errorMessage: String? = null,
    val userCancelled: Boolean = false,
) : WebViewNativeResponse
