package co.belrabex.hyperkyc

import android.view.View

/**
 * Retry the load.
 * @param screen [WebViewModuleFragment] whose loading state is reset.
 * @param binding [ScreenBinding] holding the progress bar and WebView.
 */
internal class RetryClickAction(
    val screen: WebViewModuleFragment,
    private val binding: ScreenBinding
) : (View) -> Unit {

    /** Retry the load. */
    override fun invoke(view: View) {
        // The loading state is cleared and the progress bar shown before reload() starts a new
        // load.
        screen.setLoading(false)
        with(binding) {
            pbLoading.visibility = View.VISIBLE
            webView.reload()
        }
    }
}
