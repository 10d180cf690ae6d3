/*
 * Resolves a ConsentRepository from Koin when invoked. It uses the component's own scope if it is
 * a KoinScopeComponent, and otherwise the root scope. Qualifier and parameters stay null, so the
 * lookup uses the unqualified definition.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class KoinServiceLocator(
    private val component: KoinComponent,
) : Function0<ConsentRepository> {
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): ConsentRepository = if (component is KoinScopeComponent) {
        component.scope
    } else {
        KoinAccess.rootScopeOf(component)
    }.get(ConsentRepository::class, qualifier, parameters)
}
