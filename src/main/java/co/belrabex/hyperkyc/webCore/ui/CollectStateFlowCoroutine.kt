/*
 * Feeds every non-null state from the view model into a ConfigStateCollector bound to the loading
 * activity, suspending while collection runs.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.RemoteConfigViewModel
import kotlinx.coroutines.flow.filterNotNull

internal class CollectStateFlowCoroutine(private val activity: HKConfigLoadingActivity) {

    suspend operator fun invoke() {
        val vm = activity.viewModel
        vm.state.filterNotNull().collect(ConfigStateCollector(activity))
    }
}
