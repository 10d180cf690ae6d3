/*
 * Shows a workflow step's own web page in a WebView that has JavaScript on and a `WebCoreNative`
 * bridge, and swaps between a loader and a retry view while the page loads. The WebViewClient
 * records whether the main frame failed between onPageStarted and onPageFinished, then shows
 * either the retry view or the page; a good load hides the loader and evaluates the init data in
 * the page. The page later calls `finish`, which stores `result` and dispatches it to
 * HKWebCoreActivity. The binding exists only from onViewCreated to onDestroyView, and view
 * callbacks return early once it is null.
 */
package co.belrabex.hyperkyc

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.WebViewModuleResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import kotlinx.coroutines.launch

/**
 * The web-view module (WorkflowUIState.WebView, argument "webView"): the step's own page in a nested
 * WebView under a top bar, with a loader and a retry when it fails to load. Once loaded the page
 * gets `initData(<initData>, "<info>")`; it asks for location and permissions, and hands in its
 * result, through the `WebCoreNative` interface.
 */
internal class WebViewModuleFragment : BaseWebCoreFragment(R.layout.hk_fragment_web_view) {

    /**
     * Null before onViewCreated and after onDestroyView; requireBinding throws in either window.
     */
    private var binding: ScreenBinding? = null
    /**
     * Written by the page's `finish` call before dispatch reads it; until then the response
     * carries null.
     */
    private var result: String? = null
    var permissionManager: NativePermissionBridge? = null

    val webView: WebView get() = requireBinding().webView

    fun requireBinding(): ScreenBinding = binding!!

    /**
     * Read on first access; a missing "webView" argument throws at that point.
     */
    private val state: WorkflowUIState.WebView by lazy {
        @Suppress("DEPRECATION")
        requireArguments().getParcelable<WorkflowUIState.WebView>(WEB_VIEW_KEY)!!
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val screen = WebviewBindingFunction(view)
        binding = screen
        // The close button answers with code 103 and marks the step as cancelled by the user.
        setupCloseButton(screen.hkLayoutTopBar.ivClose, state.showCloseIcon, WebViewModuleResponse(errorCode = 103, errorMessage = "User cancelled", userCancelled = true))
        screen.btnRetry.setOnClickListener(RetryClickAction(this, screen))
        permissionManager = NativePermissionBridge(this, requireActivity(), screen.webView, false)
        screen.webView.settings.javaScriptEnabled = true
        // Registered before loadUrl, so the page can reach the bridge on its first load.
        screen.webView.addJavascriptInterface(ModulePage(), "WebCoreNative")
        screen.webView.webViewClient = object : WebViewClient() {
            // Reset on each page start; only main-frame errors set it, so a failed sub-resource
            // still lets the page show.
            private var failed = false

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                failed = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) failed = true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // The page can finish after the view is gone, and then nothing is touched.
                if (binding == null) return
                if (failed) {
                    showRetry()
                    return
                }
                setLoading(false)
                viewLifecycleOwner.lifecycleScope.launch {
                    // A null initData is sent as "{}" and a null info as "".
                    EvaluateInitDataCoroutine(this@WebViewModuleFragment, state.initData ?: "{}", state.info ?: "").run()
                }
            }
        }
        // setLoading(true) also hides the retry views left from an earlier failure.
        setLoading(true)
        screen.webView.loadUrl(state.url)
    }

    override fun onResume() {
        super.onResume()
        // Runs only while a view exists.
        if (binding != null) lifecycleScope.launch { WebViewCleanupAction(this@WebViewModuleFragment)(this) }
    }

    override fun onDestroyView() {
        // The WebView is torn down while the binding still reaches it, and only then is the
        // binding dropped.
        binding?.let { ViewUtils.destroyWebView(it.webView) }
        binding = null
        super.onDestroyView()
    }

    /** Loader on while the page loads; the retry views go. */
    fun setLoading(loading: Boolean) {
        val screen = binding ?: return
        screen.pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
        screen.tvRetryTitle.visibility = View.GONE
        screen.btnRetry.visibility = View.GONE
    }

    private fun showRetry() {
        val screen = binding ?: return
        screen.pbLoading.visibility = View.GONE
        screen.tvRetryTitle.visibility = View.VISIBLE
        screen.btnRetry.visibility = View.VISIBLE
    }

    /** Hands the page's result to the workflow. */
    suspend fun dispatch() {
        (requireActivity() as HKWebCoreActivity).onWebViewResponseReceived(WebViewModuleResponse(result = result))
    }

    /** What the module's page calls (`window.WebCoreNative`), on the WebView's own thread. */
    private inner class ModulePage {
        /**
         * Bridge methods run on the WebView's thread, not the main thread, so each one only
         * launches its work in lifecycleScope.
         */
        @JavascriptInterface
        fun getLocation() {
            lifecycleScope.launch { GetLocationCoroutine(this@WebViewModuleFragment).run() }
        }

        @JavascriptInterface
        fun requestPermission(permission: String, permissionTextConfigJSON: String) {
            lifecycleScope.launch { permissionManager?.requestPermission(permission, permissionTextConfigJSON) }
        }

        @JavascriptInterface
        fun finish(resultJson: String) {
            lifecycleScope.launch {
                // Set inside the coroutine, so dispatch reads the value of this call.
                result = resultJson
                RunDispatchCoroutine(this@WebViewModuleFragment).run()
            }
        }
    }

    companion object {
        const val WEB_VIEW_KEY = "webView"
    }
}
