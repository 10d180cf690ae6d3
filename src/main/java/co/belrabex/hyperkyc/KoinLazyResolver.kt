/*
 * Resolves an AnimationHelper from Koin on every invocation, with no qualifier and no parameters,
 * and caches nothing between calls. A component that is a KoinScopeComponent resolves from its own
 * scope, and any other component resolves from the root scope that KoinAccess returns for it.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class KoinLazyResolver(
    private val component: KoinComponent
) : () -> AnimationHelper {
    private val qualifier: Qualifier? = null
    private val defaultParameters: ParametersDefinition? = null
    override fun invoke(): AnimationHelper =
        if (component is KoinScopeComponent) {
            component.scope.get(
                AnimationHelper::class,
                qualifier,
                defaultParameters
            )
        } else {
            KoinAccess.rootScopeOf(component).get(
                AnimationHelper::class,
                qualifier,
                defaultParameters
            )
        }
}
