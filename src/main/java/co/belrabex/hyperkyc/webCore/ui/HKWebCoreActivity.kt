package co.belrabex.hyperkyc.webCore.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.GpsPermissionSheet
import co.belrabex.hyperkyc.HKBaseActivity
import co.belrabex.hyperkyc.FragmentNavigator
import co.belrabex.hyperkyc.WebViewModuleFragment
import co.belrabex.hyperkyc.LocationStateSource
import co.belrabex.hyperkyc.NativePermissionBridge
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.CounterStore
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperkyc.WebViewReleaser
import co.belrabex.hyperkyc.buildWebCoreHtml
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import co.belrabex.hyperkyc.ui.HKBrowserActivity
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.ui.nfc.NFCReaderInstructionFragment
import co.belrabex.hyperkyc.webCore.models.WebViewModuleResponse
import co.belrabex.hyperkyc.webCore.models.WebViewNativeResponse
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The web-core screen: a WebView running the workflow page built from the SDK's assets for the
 * session's remote config. The page starts the native modules through its JavaScript interface
 * ([PageCallback]); each module's screen shows in `flContent` over the page and its result goes
 * back to the page. The page's final result goes back through finishWithResult.
 */
internal class HKWebCoreActivity : HKBaseActivity() {

    override val contentView: View
        get() = findViewById<View>(R.id.webCoreContent)!!

    override val statusBarColor: Int
        get() = R.id.hk_web_core_activity_content

    lateinit var webView: WebView

    /** The native content frame and the loader over the page. */
    class ContentBinding(val flContent: FrameLayout, val lavLoader: LottieAnimationView)

    val contentBinding = lazy { ContentBinding(findViewById(R.id.flContent)!!, findViewById(R.id.lavLoader)!!) }

    val webCoreViewModel: WebCoreViewModel by viewModels()

    /** The GPS sheet while the location gate waits. */
    var gpsSheet: GpsPermissionSheet? = null

    val retryAttemptStore: Lazy<CounterStore> = lazy(PbServiceProvider(this, null))

    val versionPatterns by lazy { WebCoreVersionPatterns(application) }

    private val locationSource by lazy { LocationStateSource(this) }

    var permissionBridge: NativePermissionBridge? = null

    /** The bootstrap script, prepared while the page loads. */
    var scriptDeferred: Deferred<String?>? = null

    var needsRefresh = false
    var startedCount = 0

    private val browserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onWebViewResponseReceived(
            if (it.data?.data != null) WebViewModuleResponse(result = it.data?.data.toString())
            else WebViewModuleResponse(errorCode = 103, errorMessage = "User cancelled", userCancelled = true)
        )
    }

    private var inBackDispatch = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        setContentView(R.layout.hk_activity_web_core)
        webView = takePrewarmedWebView() ?: findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = PageClient()
        permissionBridge = NativePermissionBridge(this, this, webView, false)
        setCallback(PageCallback(this))
        scriptDeferred = lifecycleScope.async(Dispatchers.IO) { scriptFallback(this@HKWebCoreActivity) }
        lifecycleScope.launch { SetupWebCoreCoroutine(this@HKWebCoreActivity, savedInstanceState != null)() }
        lifecycleScope.launch { lambda_transactionInit(this) }
        lifecycleScope.launch {
            val remoteVersion = configLazy.value.remoteConfig.webCoreVersion
            WebCoreVersionCallback(this@HKWebCoreActivity).invoke(
                if (remoteVersion == "local") VersionFetchCoroutine(this@HKWebCoreActivity).fetch() else remoteVersion
            )
        }
        lifecycleScope.launch {
            val result = webCoreViewModel.result.filterNotNull().first()
            finishWithResult(result.status, result.errorCode, result.errorMessage, result.data)
        }
        // web_core/... resolves to the SDK's assets and files/<name> to local files (PageClient).
        webView.loadDataWithBaseURL(
            PAGE_BASE_URL,
            assets.buildWebCoreHtml(configLazy.value.remoteConfig),
            "text/html",
            "UTF-8",
            null,
        )
    }

    /** A WebView warmed up by the host's prefetch takes the layout's place. */
    private fun takePrewarmedWebView(): WebView? {
        val warmed = WarmWebViewHolderProvider(this)().getWebView() ?: return null
        val placeholder = findViewById<WebView>(R.id.webView)!!
        val parent = placeholder.parent as ViewGroup
        val index = parent.indexOfChild(placeholder)
        parent.removeView(placeholder)
        (warmed.parent as? ViewGroup)?.removeView(warmed)
        warmed.id = R.id.webView
        parent.addView(warmed, index, placeholder.layoutParams)
        return warmed
    }

    override fun onResume() {
        super.onResume()
        WebViewCleanupLambda(this).run()
    }

    override fun onDestroy() {
        if (::webView.isInitialized) {
            runBlocking { WebViewReleaser(WarmWebViewHolderProvider(this@HKWebCoreActivity)()).release() }
            ViewUtils.destroyWebView(webView)
        }
        super.onDestroy()
    }

    fun getHyperKycConfig(): HyperKycConfig = config

    fun patternsOf(): LocationStateSource = locationSource

    /** Installs the page's JavaScript interface (window.WebCoreNative); the pre-warm holder keeps it too. */
    fun setCallback(callback: PageCallback) {
        webView.addJavascriptInterface(callback, "WebCoreNative")
        WarmWebViewHolderProvider(this)().setJsInterface(callback)
    }

    fun setLoading(loading: Boolean) {
        contentBinding.value.lavLoader.visibility = if (loading) View.VISIBLE else View.GONE
    }

    suspend fun handleNfcReader(reader: WorkflowUIState.NFCReader) {
        setLoading(false)
        navigateTo(NFCReaderInstructionFragment(), bundleOf("nfcReaderUIState" to reader))
    }

    suspend fun handleWebView(view: WorkflowUIState.WebView) {
        setLoading(false)
        navigateTo(WebViewModuleFragment(), bundleOf(WebViewModuleFragment.WEB_VIEW_KEY to view))
    }

    fun openBrowser(url: String) {
        browserLauncher.launch(Intent(this, HKBrowserActivity::class.java).setData(Uri.parse(url)))
    }

    fun navigateTo(fragment: Fragment, args: Bundle) {
        FragmentNavigator.navigate(this, fragment, args)
    }

    /** A module's result: its screen goes and the page gets the result. */
    fun onWebViewResponseReceived(response: WebViewNativeResponse) {
        ContentVisibilityUpdater(this, true).update()
        lifecycleScope.launch { lambda_webViewResponse(response) }
    }

    /** Asks the page for its app-state properties (for foreground/background analytics). */
    fun postToWebCore(callback: (Any?) -> Unit) {
        webView.evaluateJavascript("(window.webCoreAppState ? window.webCoreAppState() : null)") { json ->
            callback(runCatching { Gson().fromJson<Map<String, Any>>(json, LogAnalyticsTypeToken().type) }.getOrNull())
        }
    }

    /**
     * A back press goes to the module screen's own callback first; when it hands the press back here
     * (BaseWebCoreFragment.goBack) or there is none, the page goes back in its history or the user
     * leaves the workflow. Never re-enters the dispatcher from its own callback.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!inBackDispatch && onBackPressedDispatcher.hasEnabledCallbacks()) {
            inBackDispatch = true
            try {
                onBackPressedDispatcher.onBackPressed()
            } finally {
                inBackDispatch = false
            }
            return
        }
        if (supportFragmentManager.findFragmentById(R.id.flContent) == null && webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWithResult("user_cancelled", 103, "User cancelled")
        }
    }

    /** Runs the page's bootstrap once the page has loaded; serves the SDK's assets and local files. */
    private inner class PageClient : WebViewClient() {
        private var bootstrapped = false

        override fun onPageFinished(view: WebView, url: String?) {
            if (bootstrapped) return
            bootstrapped = true
            lifecycleScope.launch { ScriptEvaluationLambda(this@HKWebCoreActivity).run() }
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            if ("https://" + url.host + "/" != PAGE_BASE_URL) return null
            val path = url.path.orEmpty().removePrefix("/")
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.'))
            return when {
                path.startsWith("web_core/") -> runCatching { WebResourceResponse(mime, "UTF-8", assets.open(path)) }.getOrNull()
                path.startsWith("files/") -> sequenceOf(filesDir, cacheDir).flatMap { it.walk() }
                    .firstOrNull { it.isFile && it.name == url.lastPathSegment }
                    ?.let { WebResourceResponse(mime, null, it.inputStream()) }
                else -> null
            }
        }
    }

    private companion object {
        const val PAGE_BASE_URL = "https://web-core.example/"
    }
}
