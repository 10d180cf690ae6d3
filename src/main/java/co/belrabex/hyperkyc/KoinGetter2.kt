/*
 * Resolves an InjectedDependency through Koin from a scope component's own scope, or else through
 * rootScopeOf().
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinGetter2(val component: KoinComponent) : () -> InjectedDependency {
    /**
     * Both stay null, so lookups pass no qualifier or parameters.
     */
    val qualifier: Qualifier? = null
    val parameters: (() -> ParametersHolder)? = null
    /**
     * The local val lets the is-check smart cast it.
     */
    override fun invoke(): InjectedDependency =
        when (val component = component) {
            is KoinScopeComponent -> component.scope.get(InjectedDependency::class, qualifier, parameters)
            else -> component.rootScopeOf().get(InjectedDependency::class, qualifier, parameters)
        }
}
