/*
 * Resolves a FeatureConfig from Koin on each invocation, so callers can hold a plain function
 * instead of the component. A KoinScopeComponent is asked through its own scope, and any other
 * component goes through KoinAccess.rootScopeOf.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.KoinAccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinResolveFi(
    private val component: KoinComponent
): () -> FeatureConfig {
    /**
     * Always null here, so only the unqualified definition can match.
     */
    private val qualifier: Qualifier? = null
    private val function: (() -> ParametersHolder)? = null
    override fun invoke(): FeatureConfig {
        return if (component is KoinScopeComponent) {
            component.scope.get(
                FeatureConfig::class, qualifier, function
            )
        } else {
            KoinAccess.rootScopeOf(component).get(FeatureConfig::class, qualifier, function)
        }
    }
}
