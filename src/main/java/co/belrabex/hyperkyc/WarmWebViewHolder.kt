package co.belrabex.hyperkyc

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Process-wide holder of a web-core WebView warmed up ahead of a launch (the host's prefetch,
 * [launchWorkflow]), with the JS interface attached to it and an expiry after which it is dropped.
 */
class WarmWebViewHolder {

    enum class PrefetchState { Idle, Prefetched }

    enum class StateEvent { Released }

    private var webView: WebView? = null
    private var jsInterface: Any? = null
    private var prefetchState = PrefetchState.Idle
    private var lastUsed = 0L
    private var expiry = 0L

    /** At a launch: a warmed WebView past its expiry is let go. */
    @Synchronized
    fun initialize() {
        if (prefetchState == PrefetchState.Prefetched && System.currentTimeMillis() > expiry) {
            handleEvent(StateEvent.Released)
        }
    }

    /** Warms a WebView for the workflow [workflowId] of [appId], on the main thread. */
    @SuppressLint("SetJavaScriptEnabled")
    fun launchWorkflow(context: Context, appId: String, workflowId: String) {
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            synchronized(this) {
                if (webView == null) {
                    webView = WebView(appContext).apply { settings.javaScriptEnabled = true }
                }
                prefetchState = PrefetchState.Prefetched
                lastUsed = System.currentTimeMillis()
                expiry = lastUsed + PREFETCH_TTL_MS
            }
        }
    }

    /** The warmed WebView, while it has not expired; the launch takes it over. */
    @Synchronized
    fun getWebView(): WebView? =
        webView?.takeIf { prefetchState == PrefetchState.Prefetched && System.currentTimeMillis() <= expiry }
            ?.also { lastUsed = System.currentTimeMillis() }

    @Synchronized
    fun clearCallbacks() {
        webView?.webViewClient = WebViewClient()
        webView?.webChromeClient = WebChromeClient()
    }

    @Synchronized
    fun handleEvent(event: StateEvent) {
        when (event) {
            StateEvent.Released -> {
                webView = null
                prefetchState = PrefetchState.Idle
            }
        }
    }

    @Synchronized
    fun setJsInterface(jsInterface: Any?) {
        this.jsInterface = jsInterface
    }

    @Synchronized
    fun setPrefetchState(state: PrefetchState) {
        prefetchState = state
    }

    @Synchronized
    fun setLastUsed(time: Long) {
        lastUsed = time
    }

    @Synchronized
    fun setExpiry(time: Long) {
        expiry = time
    }

    private companion object {
        const val PREFETCH_TTL_MS = 5 * 60 * 1000L
    }
}

