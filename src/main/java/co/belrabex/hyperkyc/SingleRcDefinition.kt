package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.models.RemoteConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition that builds a new RemoteConfig on every call, ignoring parameters.
 */
private object SingleRcDefinition : (Scope, ParametersHolder) -> RemoteConfig {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): RemoteConfig = RemoteConfig()
}
