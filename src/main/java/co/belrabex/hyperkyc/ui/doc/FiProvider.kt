package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.KoinAccess

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class FiProvider(private val component: KoinComponent) : (() -> FeatureConfig) {
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    /**
     * Resolves FeatureConfig from the component's scope if it has one, else from the root scope.
     * Every call repeats the lookup.
     */
    override fun invoke(): FeatureConfig =
        if (component is KoinScopeComponent) {
            component.scope.get<FeatureConfig>(qualifier, parameters)
        } else {
            KoinAccess.rootScopeOf(component).get(qualifier, parameters)
        }
}
