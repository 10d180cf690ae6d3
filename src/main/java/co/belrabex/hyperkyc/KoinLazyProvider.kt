/*
 * Resolves a CounterStore from Koin each time it is invoked, looking first at the component's own
 * scope when it has one.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinLazyProvider(
    private val component: KoinComponent
) : () -> CounterStore {
    /**
     * Both are fixed at null, so the lookup always asks for the default, unqualified CounterStore
     * definition with no injected parameters.
     */
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    /**
     * Koin throws if no CounterStore definition can be found in the chosen scope or container.
     */
    override fun invoke(): CounterStore {
        // Scoped components resolve from their own scope, others from the global Koin instance
        return if (component is KoinScopeComponent) {
            component.scope.get(
                qualifier,
                parameters
            )
        } else {
            component.getKoin().get(
                qualifier,
                parameters
            )
        }
    }
}
