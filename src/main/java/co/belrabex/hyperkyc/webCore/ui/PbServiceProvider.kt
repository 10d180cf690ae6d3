package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.KoinAccess
import co.belrabex.hyperkyc.CounterStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves CounterStore from the component's own scope when it has one, else from the root
 * scope.
 */
class PbServiceProvider(private val component: KoinComponent, private val fn: (() -> ParametersHolder)?) : () -> CounterStore {
    private val qualifier: Qualifier? = null
    override fun invoke(): CounterStore {
        return if (component is KoinScopeComponent) {
            // With a null qualifier, the unqualified binding is used, and fn supplies its
            // parameters.
            component.scope.get(qualifier, fn)
        } else {
            KoinAccess.rootScopeOf(component).get(qualifier, fn)
        }
    }
}
