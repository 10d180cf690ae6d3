/*
 * Resolves an AnimationHelper through Koin on each call. It uses the component's own scope when
 * the component is a KoinScopeComponent, and otherwise the root scope reached through KoinAccess.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class KoinLazyResolver2(private val component: KoinComponent) : () -> AnimationHelper {
    /**
     * Qualifier and parameters are always null, so the unqualified definition is resolved with no
     * parameters.
     */
    private val qualifier: Qualifier? = null
    private val parameters: ParametersDefinition? = null

    override fun invoke(): AnimationHelper {
        return (if (component is KoinScopeComponent) {
            component.scope.get<AnimationHelper>(
                qualifier,
                parameters
            )
        } else {
            KoinAccess.rootScopeOf(component).get(
                AnimationHelper::class,
                qualifier,
                parameters
            )
        })
    }
}
