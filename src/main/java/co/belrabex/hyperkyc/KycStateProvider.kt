/*
 * Supplier that resolves FeatureConfig through Koin for a given component. A scoped component uses
 * its own scope, while any other component uses the root scope from KoinAccess. Qualifier and
 * parameters are always null, so the unqualified FeatureConfig definition is used.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KycStateProvider(
    private val component: KoinComponent
) : () -> FeatureConfig {
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): FeatureConfig {
        return if (component is KoinScopeComponent) {
            component.scope.get(FeatureConfig::class, qualifier, parameters)
        } else {
            KoinAccess.rootScopeOf(component).get(FeatureConfig::class, qualifier, parameters)
        }
    }
}
