/*
 * Suspend action that cleans up the fragment's WebView, then asks the permission manager, if there
 * is one, to request its current permission.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.CoroutineScope

internal class WebViewCleanupAction(private val fragment: WebViewModuleFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val webView = fragment.requireBinding().webView
        ViewUtils.cleanUpWebView(webView)
        fragment.permissionManager?.requestCurrentPermission()
    }
}
