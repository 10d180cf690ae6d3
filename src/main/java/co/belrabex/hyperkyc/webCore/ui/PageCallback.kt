package co.belrabex.hyperkyc.webCore.ui

import android.webkit.JavascriptInterface
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.HyperKycAnalytics
import co.belrabex.hyperkyc.data.models.result.HyperKycResult
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The page's calls into the SDK: the JavaScript interface `window.WebCoreNative` of the web-core
 * page (see the README). Each call comes on the WebView's thread and runs on the activity's main
 * scope. A module's result goes back to the page through `window.nativeModuleResultCallback(...)`.
 */
internal class PageCallback(private val activity: HKWebCoreActivity) {

    private val gson get() = activity.configLazy.value.gson

    private fun run(block: suspend HKWebCoreActivity.() -> Unit) {
        activity.lifecycleScope.launch { activity.block() }
    }

    /** Document capture (WorkflowUIState.DocCapture JSON); waits for the location gate first when asked. */
    @JavascriptInterface
    fun startDocCapture(json: String) = run {
        DocCaptureLauncher(gson.fromJson(json, WorkflowUIState.DocCapture::class.java))
    }

    /** Barcode / QR scan (WorkflowUIState.BarcodeCapture JSON). */
    @JavascriptInterface
    fun startBarcodeCapture(json: String) = run { BarcodeCaptureLauncher(json) }

    /** Face capture (WorkflowUIState.FaceCapture JSON); waits for the location gate first when asked. */
    @JavascriptInterface
    fun startFaceCapture(json: String) = run {
        FaceCaptureLauncher(gson.fromJson(json, WorkflowUIState.FaceCapture::class.java))
    }

    /** NFC chip read (WorkflowUIState.NFCReader JSON). */
    @JavascriptInterface
    fun startNFCReader(json: String) = run {
        NfcStateHandler(gson.fromJson(json, WorkflowUIState.NFCReader::class.java))
    }

    /** Web-view module: the step's own page in a nested WebView (WorkflowUIState.WebView JSON). */
    @JavascriptInterface
    fun startWebView(json: String) = run {
        WebViewStateHandler(gson.fromJson(json, WorkflowUIState.WebView::class.java))
    }

    /** A browser step: [url] opens in the browser; the redirect back comes as the module result. */
    @JavascriptInterface
    fun openBrowser(url: String) = run { openBrowser(url) }

    /** An in-flow event for the host app (HyperKyc.eventListener). */
    @JavascriptInterface
    fun dispatchEvent(json: String) = run { DispatchEventTask(JSONObject(json)) }

    /** An analytics event: {"eventName": "...", "properties": {...}}. */
    @JavascriptInterface
    fun logAnalytics(json: String) = run {
        val event: Map<String, Any> = gson.fromJson(json, LogAnalyticsTypeToken().type)
        @Suppress("UNCHECKED_CAST")
        HyperKycAnalytics.logEvent(event["eventName"] as String, event["properties"] as? Map<String, Any?> ?: emptyMap())
    }

    /** A runtime permission ("Camera", "Mic", "FineLocation", "CoarseLocation") with its sheet texts;
     *  answered through `window.nativePermissionResultCallback(granted, reason)`. */
    @JavascriptInterface
    fun requestPermission(permission: String, permissionTextConfigJSON: String) = run {
        permissionBridge?.requestPermission(permission, permissionTextConfigJSON)
    }

    /** A new attempt of [transactionId] starts: its stored retry counts go. */
    @JavascriptInterface
    fun clearRetryAttempts(transactionId: String) = run {
        MessageLogLambda(this, transactionId).run(lifecycleScope)
    }

    /** The face step found no face: counted against the transaction. */
    @JavascriptInterface
    fun markFaceNotPresent() = run { TransactionLogLambda(this).run(lifecycleScope) }

    /** The workflow's final result: {"status", "data", "errorCode", "errorMessage"}; ends the SDK. */
    @JavascriptInterface
    fun finishWorkflow(json: String) = run {
        val page = JSONObject(json)
        @Suppress("UNCHECKED_CAST")
        val data = gson.fromJson(page.optJSONObject("data")?.toString() ?: "{}", Map::class.java) as Map<String, Any?>
        lambda_resultDelivery(
            HyperKycResult(
                page.getString("status"),
                configLazy.value.hyperKycConfig.transactionId,
                data,
                if (page.isNull("errorCode")) null else page.getInt("errorCode"),
                if (page.isNull("errorMessage")) null else page.getString("errorMessage"),
            )
        )
    }
}
