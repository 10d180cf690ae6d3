package co.belrabex.hyperkyc

import org.json.JSONObject

internal class EvaluateInitDataCoroutine(
    private val controller: WebViewModuleFragment,
    private val initData: String,
    private val info: String
) {
    suspend fun run() {
        // initData goes in as a raw JS expression, and info as a quoted, escaped string literal.
        controller.webView.evaluateJavascript(
            "initData(" + initData + ", " + JSONObject.quote(info) + ")",
            null
        )
    }
}
