/*
 * Returns a FeatureConfig object from Koin each time it is called. A KoinScopeComponent is looked
 * up in its own scope, and any other component in the root scope that KoinAccess gives for it.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinFaceDetectorProvider(
    val component: KoinComponent
) : () -> FeatureConfig {
    /**
     * The qualifier and the parameters are both fixed at null, so every lookup is unqualified and
     * passes no parameters.
     */
    val qualifier: Qualifier? = null
    val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): FeatureConfig {
        return when (component) {
            is KoinScopeComponent -> component.scope.get(
                clazz = FeatureConfig::class,
                qualifier = qualifier,
                parameters = parameters
            )
            else -> KoinAccess.rootScopeOf(component).get(
                clazz = FeatureConfig::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
