/*
 * Cleans up the activity's WebView through ViewUtils, then asks the permission bridge, if one is
 * set, to request its current permission.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.ViewUtils

internal class WebViewCleanupLambda(
    private val activity: HKWebCoreActivity,
) {
    fun run() {
        ViewUtils.cleanUpWebView(activity.webView)
        activity.permissionBridge?.requestCurrentPermission()
    }
}
