/*
 * On a view click, passes the stored web view response to the host HKWebCoreActivity. If the
 * fragment is detached, requireActivity throws. If the host is another activity, the cast throws.
 */
package co.belrabex.hyperkyc

import android.view.View
import co.belrabex.hyperkyc.webCore.models.WebViewNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity

private class WebCoreActivityLauncher(
    private val fragment: BaseWebCoreFragment,
    private val response: WebViewNativeResponse,
) : (View) -> Unit {
    override fun invoke(view: View) {
        val sequenceId = BaseWebCoreFragment.instanceCount
        val hostActivity = fragment.requireActivity()
        val webCoreActivity = hostActivity as HKWebCoreActivity
        webCoreActivity.onWebViewResponseReceived(response)
    }
}
