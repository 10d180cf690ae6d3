/*
 * Looks up FeatureConfig through Koin on each invoke: a KoinScopeComponent resolves from its own
 * scope, any other component from the scope returned by KoinAccess.rootScopeOf. Qualifier and
 * parameters both stay null, so the lookup targets the unqualified definition and passes no
 * parameters.
 */
package co.belrabex.hyperkyc

import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinInjectProvider3(
    private val component: KoinComponent
) : Function0<FeatureConfig> {
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): FeatureConfig {
        return when (component) {
            is KoinScopeComponent -> component.scope.get(
                FeatureConfig::class,
                qualifier,
                parameters
            )
            else -> KoinAccess.rootScopeOf(component).get(
                FeatureConfig::class,
                qualifier,
                parameters
            )
        }
    }
}
