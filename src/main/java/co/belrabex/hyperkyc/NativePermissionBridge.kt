/*
 * Carries runtime permission requests from a WebView page to Android and reports each outcome back
 * to the page through JavaScript. requestPermission maps a label to a manifest permission, parses
 * explanation texts and launches the system dialog through the launcher registered at
 * construction. The launcher's callback either completes with success or, on denial, passes the
 * request to PermissionRequester through startPermissionFlow. The pending permission and its texts
 * are shared state that completePermission clears before posting the result to the WebView.
 */
package co.belrabex.hyperkyc

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import co.belrabex.hyperlogger.HyperLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class NativePermissionBridge(
    activityResultCaller: ActivityResultCaller,
    internal val activity: Activity,
    private val webView: WebView,
    private val cancelable: Boolean
) {
    private val gson = Gson()
    internal var permission: String? = null
    private var permissionTexts: Map<*, *>? = null
    /**
     * Registration happens during construction, so the bridge must be built while the caller can
     * still register for results, before it is started.
     */
    internal val permissionLauncher: ActivityResultLauncher<String> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                // For fine location the callback checks the current grant state of both location
                // permissions instead of trusting isGranted. Every other permission follows
                // isGranted directly.
                val isFineLocationGranted = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val isCoarseLocationGranted = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                // A coarse grant is enough when fine location was asked for
                if (!(isFineLocationGranted || isCoarseLocationGranted)) {
                    startPermissionFlow()
                } else {
                    completePermission("", true)
                }
            } else {
                if (isGranted) {
                    completePermission("", true)
                } else {
                    startPermissionFlow()
                }
            }
        }

    /**
     * Labels are matched exactly, so "camera" or "Storage" fails at once with false and
     * "Permission not supported", and the page gets that result.
     */
    fun requestPermission(permission: String, permissionTextConfigJSON: String) {
        logDebug("24892e4492597274aa03821611761141605f7ac8b5d6894eb013110a97b8aa77${permission}91b16846d4a55d9f35f0ecb98d2fc1ef37e540e6c4d530ad669c54b91f136615${permissionTextConfigJSON}")
        this.permission = when (permission) {
            "Camera" -> Manifest.permission.CAMERA
            "Mic" -> Manifest.permission.RECORD_AUDIO
            "FineLocation" -> Manifest.permission.ACCESS_FINE_LOCATION
            "CoarseLocation" -> Manifest.permission.ACCESS_COARSE_LOCATION
            else -> {
                completePermission("Permission not supported", false)
                return
            }
        }
        // The texts are parsed as a string-keyed map and kept only for PermissionRequester's
        // explanation flow.
        this.permissionTexts = this.gson.fromJson(
            permissionTextConfigJSON,
            object : TypeToken<Map<String, Any>>() {}.type
        )
        // The assertion holds because the when above either assigned a permission or returned.
        this.permissionLauncher.launch(this.permission!!)
    }

    /**
     * Asks again for the pending permission. It does nothing once completePermission has cleared
     * it.
     */
    fun requestCurrentPermission() {
        logDebug("1d294f20de24b3ed80d12d787694edd4f275e62cc0c810ee95ddcd823a496fec")
        this.permission?.let {
            this.permissionLauncher.launch(it)
        }
    }

    /**
     * Hands the denied permission to PermissionRequester, together with the stored texts and a
     * PermissionDenialAction bound to this bridge, which leads back here.
     */
    fun startPermissionFlow() {
        logDebug("112e0219fe66e901f9b512d67547be6dc3fcb1669feccca48d840b6eae3f7b0b")
        this.permission?.let {
            PermissionRequester().requestPermission(
                it, this.permissionTexts, this.activity,
                PermissionDenialAction(this, it), this.cancelable
            )
        }
    }

    /**
     * Success always arrives with an empty reason, and failure with a text.
     */
    fun completePermission(failureReason: String, success: Boolean) {
        logDebug("a484e073c28c17d82b4f2225d5ee8ad42a3e7ab41db5d9943a2d17edb0c476f1${success}c5db3e9f0ba5066a38ba1f276eb2cd8b8f0e5c7b23820bd604efe80c981b4806$failureReason")
        logDebug("68c26fe1aed254f9316a660a48243d7b5c8bc3cb0df834956afe1889806241f6")
        // Both fields are cleared before the post, so a new request can start while the result is
        // still queued.
        this.permission = null
        this.permissionTexts = null
        // Posting runs the script on the WebView's thread, whichever thread the caller is on.
        this.webView.post {
            sendPermissionResultToWeb(success, failureReason)
        }
    }

    private fun sendPermissionResultToWeb(success: Boolean, failureReason: String) {
        // The page must define window.nativePermissionResultCallback, which receives a boolean and
        // the reason placed between double quotes.
        webView.evaluateJavascript("""
        window.nativePermissionResultCallback($success, "$failureReason")
    """.trimIndent(), null)
    }

    // Inlined so the stack trace lookup sees the calling method of this class
    private inline fun logDebug(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The message is logged at DEBUG level as "<tag> - <message>".
        MessageLogUtil.logMessage(builder.append(callerTag()).append(" - "), message, " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag()
            }
        }
    }

    // Tag from the calling class name, without anonymous class suffixes, cut to 23 chars before API 26
    private inline fun callerTag(): String {
        // Uses the simple name of the frame StackTraces returns. If that is null, it falls back to
        // this class's canonical name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: NativePermissionBridge::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // For example, a 30-character tag keeps its first 23 characters on API 25 and stays whole
        // on API 26 or later.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
