/*
 * Releases a warm WebView holder: it destroys the WebView, ignoring any error, then clears
 * callbacks, signals Released and drops the JS interface. Last, while holding the holder's lock,
 * it resets the prefetch state to Idle and both timestamps to zero.
 */
package co.belrabex.hyperkyc

internal class WebViewReleaser(
    private val manager: WarmWebViewHolder
) {
    suspend fun release() {
        runCatching {
            manager.getWebView()?.let { webView ->
                ViewUtils.destroyWebView(webView)
            }
        }
        manager.clearCallbacks()
        manager.handleEvent(WarmWebViewHolder.StateEvent.Released)
        manager.setJsInterface(null)
        synchronized(manager) {
            manager.setPrefetchState(WarmWebViewHolder.PrefetchState.Idle)
            manager.setLastUsed(0L)
            manager.setExpiry(0L)
        }
    }
}
