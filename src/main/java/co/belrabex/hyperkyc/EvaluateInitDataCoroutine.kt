package co.belrabex.hyperkyc

internal class EvaluateInitDataCoroutine(
    private val controller: WebViewModuleFragment,
    private val initData: String,
    private val info: String
) {
    suspend fun run() {
        // initData goes in as a raw JS expression, and info as a single-quoted string literal.
        controller.webView.evaluateJavascript(
            "initData(" + initData + ", '" + info + "')",
            null
        )
    }
}
