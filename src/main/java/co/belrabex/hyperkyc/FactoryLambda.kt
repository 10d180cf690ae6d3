/*
 * Koin factory that builds a RemoteConfigViewModel from dependencies resolved in the given scope.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactoryLambda : Function2<Scope, ParametersHolder, RemoteConfigViewModel> {
    /**
     * Supplied parameters are ignored, and both dependencies are fetched without a qualifier.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): RemoteConfigViewModel {
        return RemoteConfigViewModel(scope.get(ConfigRepository::class, null, null), scope.get(FeatureConfig::class, null, null))
    }
}
