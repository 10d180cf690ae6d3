/*
 * Sends a WebViewNativeResponse back to the page loaded in the activity's webView. It logs a debug
 * line tagged by webViewResponseTag, which uses the same stack-frame rule as the transaction-start
 * tag but falls back to WebCoreViewModel's name. It then serializes the response with Gson and
 * calls window.nativeModuleResultCallback in the page.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.os.Build
import android.webkit.WebView

import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.webCore.models.WebViewNativeResponse
import co.belrabex.hyperlogger.HyperLogger

import com.google.gson.Gson

// Log tag from the calling class, falling back to the view model's class name
private fun webViewResponseTag(): String {
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: WebCoreViewModel::class.java.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Uses the same 23-character cap as above, so a 25-character tag loses its last two characters
    // below API 26.
    return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
}

internal suspend fun HKWebCoreActivity.lambda_webViewResponse(response: WebViewNativeResponse) {
    // Captures the webView reference before logging, and the script below runs on this captured
    // instance.
    val view: WebView = webView
    webCoreViewModel
    MessageLogUtil.logMessage(
        StringBuilder(),
        webViewResponseTag(),
        " - e6f208ecf3095cf843dc83aaacf55704a07816d14d978a4878224f1bcec71edc ",
        HyperLogger.getInstance(),
        HyperLogger.Level.DEBUG
    )
    if (!FeatureFlags.lazyFalse) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
            webViewResponseTag()
        }
    }
    // The Gson output is inserted as a JavaScript object literal, so the callback receives a
    // parsed object, not a string. Passing null as the result callback discards whatever the
    // script returns.
    view.evaluateJavascript(
        """
            window.nativeModuleResultCallback(
                ${Gson().toJson(response)}
            )
        """.trimIndent(), null
    )
}
