/*
 * Resolves a FeatureConfig from Koin on every call. It uses the component's own scope when the
 * component is a KoinScopeComponent, and otherwise the scope returned by KoinAccess.rootScopeOf.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class KoinLazyProvider2(private val component: KoinComponent) : () -> FeatureConfig {

    /**
     * Both fields are fixed at null, so each lookup is unqualified and passes no parameters.
     */
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    /**
     * Nothing is cached, so whether repeated calls return the same instance depends on how
     * FeatureConfig is declared in that scope.
     */
    override fun invoke(): FeatureConfig {
        val component: KoinComponent = this.component
        val qualifier: Qualifier? = this.qualifier
        val parameters: (() -> ParametersHolder)? = this.parameters
        return if (component is KoinScopeComponent) {
            component.scope.get(clazz = FeatureConfig::class, qualifier = qualifier, parameters = parameters)
        } else {
            KoinAccess.rootScopeOf(component)
                .get(clazz = FeatureConfig::class, qualifier = qualifier, parameters = parameters)
        }
    }
}
