package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin `single` definition that creates a [RetryHandler] from the [CounterStore] in the Koin Scope.
 */
object ProviderSingleDefinition : Function2<Scope, ParametersHolder, RetryHandler> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): RetryHandler {
        // Resolved without qualifier or parameters, and `parameters` is ignored. Resolution fails if no
        // CounterStore is registered.
        val counterStore: CounterStore = scope.get(CounterStore::class, null, null)
        return RetryHandler(counterStore)
    }
}
