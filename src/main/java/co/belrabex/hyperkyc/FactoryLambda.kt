package co.belrabex.hyperkyc

import org.koin.core.scope.Scope

/**
 * Koin factory that builds a RemoteConfigViewModel from the scope's ConfigRepository and
 * FeatureConfig, using no qualifiers.
 */
internal object FactoryLambda : Function2<Scope, org.koin.core.parameter.ParametersHolder, co.belrabex.hyperkyc.RemoteConfigViewModel> {
    override fun invoke(p1: Scope, p2: org.koin.core.parameter.ParametersHolder): co.belrabex.hyperkyc.RemoteConfigViewModel {
        return co.belrabex.hyperkyc.RemoteConfigViewModel(p1.get(ConfigRepository::class, null, null), p1.get(FeatureConfig::class, null, null))
    }
}
