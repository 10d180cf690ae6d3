// Stand-in for the web-core page (the web SDK the WebView runs): WebView runs no JavaScript under
// Robolectric, so this WebView shadow plays the page. Register it with @Config(shadows = [WebCorePage::class]).
package co.belrabex.hyperkyc.webcorepage

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.net.HttpURLConnection
import java.net.URL

/**
 * Main page (the HTML from web_core/webCore.html): on `window.startWorkflow(<launch config>)` it
 * reads the workflow's steps ([workflow] if a test set it, else GET
 * `<hyperkyc.baseUrl>workflows/<appId>/<workflowId>.json`; unreadable: error 111), starts each step through the page's
 * JavaScript interface `WebCoreNative`, takes each result from `window.nativeModuleResultCallback(...)`
 * and ends with `finishWorkflow({status, data: {<step id>: <result>}, errorCode?, errorMessage?})`:
 * the first result with an errorCode ends the workflow ("user_cancelled" when the module says the user
 * cancelled, else "error").
 * Step types: face, document, barcode, nfc, webview (input = the module's WorkflowUIState JSON),
 * browser (input.url), permission (input.permission, input.texts; result {granted, reason}),
 * event (input = the event for the host; no result).
 *
 * Nested page (a web-view module's URL, loadUrl): after `initData(<data>, "<info>")` it asks for
 * what its URL's `action` query names — `location` (getLocation, result {location, error}) or
 * `permission` (`permission` query; result {granted, reason}) — and hands in its result with
 * `finish(<json>)`; without an action the result is {initData, info}; `stay` hands in nothing.
 */
@Implements(WebView::class)
class WebCorePage : ShadowWebView() {

    @RealObject
    private lateinit var real: WebView

    private val main = Handler(Looper.getMainLooper())
    private var url: String? = null
    private var steps = JSONArray()
    private var index = 0
    private val results = JSONObject()
    private var pending: (List<Any?>) -> Unit = {}

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        loaded(baseUrl)
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        loaded(url)
    }

    @Implementation
    override fun reload() {
        super.reload()
        loaded(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        evaluated += script
        val js = script.trim()
        val call = js.substringBefore('(').trim()
        val args = if ('(' in js) parseArgs(js.substringAfter('(').substringBeforeLast(')')) else emptyList()
        when (call) {
            "window.startWorkflow" -> start(args[0] as JSONObject)
            "window.nativeModuleResultCallback" -> onModuleResult(args.getOrNull(0) as? JSONObject ?: JSONObject())
            "window.nativeLocationResultCallback", "window.nativePermissionResultCallback" -> pending(args)
            "initData" -> onInitData(args)
        }
        // The app-state query (foreground/background analytics) gets the step the page is on.
        val value = if ("webCoreAppState" in js) JSONObject().put("step", steps.optJSONObject(index)?.optString("id") ?: JSONObject.NULL).toString() else "null"
        resultCallback?.let { main.post { it.onReceiveValue(value) } }
    }

    private fun loaded(url: String?) {
        this.url = url
        main.post {
            webViewClient?.onPageStarted(real, url, null)
            webViewClient?.onPageFinished(real, url)
        }
    }

    private fun call(method: String, vararg args: String) {
        main.post {
            val bridge = getJavascriptInterface("WebCoreNative") ?: error("no WebCoreNative interface on the page")
            bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
                .apply { isAccessible = true }.invoke(bridge, *args)
        }
    }

    // Main page

    private fun start(launch: JSONObject) {
        val given = workflow
        if (given != null) {
            run(JSONObject(given))
            return
        }
        Thread {
            // As the page does: a workflow it cannot read ends the run with 111.
            runCatching {
                val base = System.getProperty("hyperkyc.baseUrl") ?: error("hyperkyc.baseUrl is not set")
                val address = base + "workflows/" + launch.optString("appId") + "/" + launch.optString("workflowId") + ".json"
                val connection = URL(address).openConnection() as HttpURLConnection
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            }.onSuccess { main.post { run(it) } }.onFailure {
                call("finishWorkflow", JSONObject().put("status", "error").put("data", JSONObject())
                    .put("errorCode", 111).put("errorMessage", it.toString()).toString())
            }
        }.start()
    }

    private fun run(definition: JSONObject) {
        steps = definition.optJSONArray("steps") ?: JSONArray()
        index = 0
        next()
    }

    private fun next() {
        if (index >= steps.length()) {
            call("finishWorkflow", JSONObject().put("status", "auto_approved").put("data", results).toString())
            return
        }
        val step = steps.getJSONObject(index)
        val input = step.optJSONObject("input") ?: JSONObject()
        when (step.getString("type")) {
            "face" -> call("startFaceCapture", input.toString())
            "document" -> call("startDocCapture", input.toString())
            "barcode" -> call("startBarcodeCapture", input.toString())
            "nfc" -> call("startNFCReader", input.toString())
            "webview" -> call("startWebView", input.toString())
            "browser" -> call("openBrowser", input.getString("url"))
            "permission" -> {
                pending = { onModuleResult(JSONObject().put("granted", it[0]).put("reason", it[1])) }
                call("requestPermission", input.getString("permission"), (input.optJSONObject("texts") ?: JSONObject()).toString())
            }
            "event" -> {
                call("dispatchEvent", input.toString())
                index++
                main.post { next() }
            }
            else -> error("unknown step type " + step.getString("type"))
        }
    }

    private fun onModuleResult(response: JSONObject) {
        if (index >= steps.length()) return
        val step = steps.getJSONObject(index)
        results.put(step.optString("id", step.getString("type")), response)
        if (!response.isNull("errorCode") && response.has("errorCode")) {
            val cancelled = response.optBoolean("userCancelled") || response.optBoolean("notifyUser")
            val message = response.opt("errorMessage").takeUnless { it == JSONObject.NULL } ?: response.opt("error")
            call(
                "finishWorkflow",
                JSONObject().put("status", if (cancelled) "user_cancelled" else "error").put("data", results)
                    .put("errorCode", response.getInt("errorCode")).put("errorMessage", message ?: JSONObject.NULL).toString()
            )
            index = steps.length()
            return
        }
        index++
        next()
    }

    // Nested page (web-view module)

    private fun onInitData(args: List<Any?>) {
        val query = android.net.Uri.parse(url ?: "")
        when (query.getQueryParameter("action")) {
            "location" -> {
                pending = { finish(JSONObject().put("location", it[0] ?: JSONObject.NULL).put("error", it[1] ?: JSONObject.NULL)) }
                call("getLocation")
            }
            "permission" -> {
                pending = { finish(JSONObject().put("granted", it[0]).put("reason", it[1])) }
                call("requestPermission", query.getQueryParameter("permission") ?: "Camera", "{}")
            }
            "stay" -> Unit
            else -> finish(JSONObject().put("initData", args.getOrNull(0) ?: JSONObject.NULL).put("info", args.getOrNull(1) ?: JSONObject.NULL))
        }
    }

    private fun finish(result: JSONObject) = call("finish", result.toString())

    /** The comma-separated JS arguments of a call: JSON values or single-quoted strings. */
    private fun parseArgs(text: String): List<Any?> {
        val json = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|'([^']*)'").replace(text) { if (it.value.startsWith("'")) JSONObject.quote(it.groupValues[1]) else it.value }
        val array = JSONArray("[$json]")
        return (0 until array.length()).map { array.opt(it).takeUnless { v -> v == JSONObject.NULL } }
    }

    companion object {
        /** A workflow definition ({"steps": [...]}) the next run uses instead of the server's. */
        @JvmStatic
        var workflow: String? = null

        /** Every script the SDK evaluated in a page, in order. */
        @JvmStatic
        val evaluated = mutableListOf<String>()
    }
}
