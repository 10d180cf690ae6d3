/*
 * Reacts to each config load state. Loading does nothing. Success reports load timings to
 * analytics and moves on to navigation. Either failure hides the loader and shows a retry state
 * with code 111 and the API error text.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.HyperKycAnalytics
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import kotlinx.coroutines.flow.FlowCollector

internal class ConfigStateCollector(private val activity: HKConfigLoadingActivity) :
    FlowCollector<NetworkUIState<*>> {

    override suspend fun emit(value: NetworkUIState<*>) {
        // States that arrive once the activity is finishing are dropped, so a closing screen gets
        // no navigation or UI change.
        if (activity.isFinishing) return

        when (value) {
            is NetworkUIState.Loading -> Unit
            is NetworkUIState.Success<*> -> {
                HyperKycAnalytics.trackEvent("Remote Config Loaded", mutableMapOf<String, Any?>().apply {
                    // Both values are millisecond differences sent as strings; for example, a
                    // start of 1000 and a current time of 1450 give "450".
                    this["timeTakenToLoadConfig"] = (System.currentTimeMillis() - activity.fetchStartTime).toString()
                    this["timeSinceLaunchMs"] = (System.currentTimeMillis() - activity.sdkLaunchTimestamp).toString()
                })
                activity.navigateAfterChecks()
            }
            is NetworkUIState.Failed<*>,
            is NetworkUIState.NetworkFailure,
            -> {
                activity.setLoaderVisible(false)
                activity.showRetryState(
                    true,
                    111,
                    activity.getString(R.string.hk_api_error_message),
                )
            }
        }
    }
}
