package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition that builds a new KoinService on every call, ignoring parameters.
 */
private object SingleRcDefinition : (Scope, ParametersHolder) -> KoinService {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): KoinService = KoinService()
}
