/*
 * Reloads the activity's web view on request by delegating straight to WebView.reload.
 */
package co.belrabex.hyperkyc.webCore.ui

internal class WebViewReloader(
    private val activity: HKWebCoreActivity,
) {
    fun reload() {
        activity.webView.reload()
    }
}
