/*
 * Collects the activity's locationState flow into a LocationStateCollector that shares the given
 * deferred, and suspends until collection ends.
 */
package co.belrabex.hyperkyc.webCore.ui

import kotlinx.coroutines.CompletableDeferred

internal class LocationStateObserver(
    private val activity: HKWebCoreActivity,
    private val deferred: CompletableDeferred<Unit>,
) {
    suspend fun observe() {
        activity.patternsOf().locationState.collect(LocationStateCollector(activity, deferred))
    }
}
