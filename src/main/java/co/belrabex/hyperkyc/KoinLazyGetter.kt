package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinLazyGetter(
    val component: KoinComponent
) : () -> FeatureConfig {
    val qualifier: Qualifier? = null
    val parameters: (() -> ParametersHolder)? = null

    /**
     * Scoped components resolve FeatureConfig from their own scope; others use KoinAccess's
     * resolver. qualifier and parameters are always null.
     */
    override fun invoke(): FeatureConfig {
        return if (component is KoinScopeComponent) {
            component.scope.get(FeatureConfig::class, qualifier, parameters)
        } else {
            KoinAccess.rootScopeOf(component).get(FeatureConfig::class, qualifier, parameters)
        }
    }
}
