package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin `single` definition that creates a [RetryHandler] from the [CounterStore] in the Koin Scope.
 */
object ProviderSingleDefinition : Function2<Scope, ParametersHolder, RetryHandler> {
    override fun invoke(
        p1: Scope,
        p2: ParametersHolder,
    ): RetryHandler {
        // Resolved without qualifier or parameters, and p2 is ignored. Resolution fails if no
        // CounterStore is registered.
        val retryHandler: CounterStore = p1.get(CounterStore::class, null, null)
        return RetryHandler(retryHandler)
    }
}
