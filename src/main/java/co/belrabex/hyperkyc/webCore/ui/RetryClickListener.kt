/*
 * On click, counts one more retry and then starts the config fetch again.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.view.View

internal class RetryClickListener(private val activity: HKConfigLoadingActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        activity.retryCount++
        activity.fetchConfig()
    }
}
