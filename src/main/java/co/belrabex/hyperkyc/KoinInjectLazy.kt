/*
 * Resolves ConfigValues from Koin on each invoke. A KoinScopeComponent uses its own scope, and any
 * other component goes through KoinAccess.rootScopeOf. Every lookup uses a null qualifier and the
 * optional parameters.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinInjectLazy(
    val component: KoinComponent,
    val parameters: (() -> ParametersHolder)?
) : Function0<ConfigValues> {
    public val qualifier: Qualifier? = null

    override operator fun invoke(): ConfigValues {
        return if (component is KoinScopeComponent) {
            component.scope.get(ConfigValues::class, qualifier, parameters)
        } else {
            KoinAccess.rootScopeOf(component).get(ConfigValues::class, qualifier, parameters)
        }
    }
}
