/*
 * Fetches the device location and records the outcome as an analytics event. It then passes the
 * outcome to the web page through a JavaScript callback. Success and error are turned into two
 * JSON strings, and exactly one of them is the literal null.
 */
package co.belrabex.hyperkyc

import androidx.fragment.app.Fragment
import org.json.JSONObject

internal class GetLocationCoroutine(private val controller: WebViewModuleFragment) {
    suspend fun run() {
        // requireContext throws if the fragment is not attached when the coroutine runs.
        val activity = controller as Fragment
        val result = LocationHelper.fetchLocation(activity.requireContext())

        val locationJson: String
        val errorJson: String

        // Both values are placed unquoted into the script, so each must be a valid JavaScript
        // literal: a JSON object or null.
        when (result) {
            is LocationResult.Success -> {
                locationJson = locationToJson(result.location)
                errorJson = "null"
            }
            
            is LocationResult.Error -> {
                locationJson = "null"
                errorJson = JSONObject().apply {
                    put("code", result.code)
                    put("message", result.message)
                }.toString()
            }
        }

        // Success records provider, source and accuracy, and error records the code and message.
        val analyticsProperties = mutableMapOf<String, Any>().apply {
            when (result) {
                is LocationResult.Success -> {
                    put("status", "success")
                    put("provider", result.provider)
                    put("source", result.source)
                    put("accuracy", result.location.accuracy)
                }
                is LocationResult.Error -> {
                    put("status", "error")
                    put("errorCode", result.code)
                    put("errorMessage", result.message)
                }
            }
        }

        HyperKycAnalytics.trackEvent(
            eventName  = "Get Location Result",
            properties = analyticsProperties
        )

        // The page gets (location, null) on success and (null, error) on failure.
        controller.webView.evaluateJavascript(
            "window.nativeLocationResultCallback($locationJson, $errorJson)",
            null
        )

    }
}
