/*
 * Koin definition that builds a FeatureConfig from the Gson resolved in the given scope, ignoring
 * the passed parameters.
 */
package co.belrabex.hyperkyc

import com.google.gson.Gson
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HyperKycStateDefinition : (Scope, ParametersHolder) -> FeatureConfig {
    override fun invoke(scope: Scope, params: ParametersHolder): FeatureConfig {
        return FeatureConfig(scope.get(Gson::class, null, null))
    }
}
