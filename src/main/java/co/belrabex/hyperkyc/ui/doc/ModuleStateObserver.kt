package co.belrabex.hyperkyc.ui.doc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

/**
 * Collects the navigator's non-null module states and renders each one through
 * [ModuleStateCollector].
 */
internal class ModuleStateObserver(
    private val fragment: DocFragment,
) {
    /**
     * Suspends for as long as the navigator's flow is collected. The navigator is read once, so a
     * later replacement is not observed.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val navigator = fragment.docViewModel.value.navigator.value

        // Null emissions are dropped here, so the collector never receives a null result.
        navigator.change
            .filterNotNull()
            .collect(ModuleStateCollector(scope, fragment))

    }
}
