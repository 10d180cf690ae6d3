/*
 * Initializes fragment navigation for the web core activity, then registers callbacks for visible,
 * started and stopped activities.
 */
package co.belrabex.hyperkyc.webCore.ui

import androidx.appcompat.app.AppCompatActivity
import co.belrabex.hyperkyc.FragmentNavigator

internal class SetupWebCoreCoroutine(
    private val activity: HKWebCoreActivity,
    private val fromSavedState: Boolean,
) {

    suspend operator fun invoke() {
        FragmentNavigator.init(activity as AppCompatActivity)
        // Only a restore from saved state clears the back stack, and it does so before the
        // callbacks are registered.
        if (fromSavedState) FragmentNavigator.clearBackStack(activity, true)
        FragmentNavigator.observeLifecycle(
            activity,
            ActivityVisibleLogger(activity, fromSavedState),
            ActivityStartedCounter(activity),
            ActivityStoppedCounter(activity),
        )
    }
}
