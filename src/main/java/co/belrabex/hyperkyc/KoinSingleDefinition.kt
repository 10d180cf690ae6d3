/*
 * Koin definition function that builds a CryptoManager from the scope's FeatureConfig and ignores
 * the parameters it is passed.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object KoinSingleDefinition : (Scope, ParametersHolder) -> CryptoManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CryptoManager {
        return CryptoManager(
            scope.get(FeatureConfig::class, null, null),
        )
    }
}
