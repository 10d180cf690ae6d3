/*
 * Gets a script, preferring the activity's deferred value, evaluates it in the WebView, then turns
 * loading on and installs a PageCallback.
 */
package co.belrabex.hyperkyc.webCore.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScriptEvaluationLambda(
    private val activity: HKWebCoreActivity,
) {
    suspend fun run() {
        // A null deferred, or one that completes with null, makes scriptFallback run on the IO
        // dispatcher.
        val s = activity.scriptDeferred?.await()
            ?: withContext(Dispatchers.IO) { scriptFallback(activity) }
        activity.webView.evaluateJavascript(s) {
            onScriptResult(activity, it)
        }
    }

    internal companion object {
        fun onScriptResult(activity: HKWebCoreActivity, s: String) {
            activity.setLoading(true)
            activity.setCallback(PageCallback(activity))
        }
    }
}
