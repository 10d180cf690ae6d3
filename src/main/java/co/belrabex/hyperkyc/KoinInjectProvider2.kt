/*
 * Resolves a RetryingLivenessRepository from Koin on each invocation. It uses no qualifier and no
 * parameters.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Lazy provider for Koin component properties.
 *
 * @param component The Koin component to get dependency from
 */
internal class KoinInjectProvider2(
    private val component: KoinComponent
) : () -> RetryingLivenessRepository {
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): RetryingLivenessRepository {
        // A scope component resolves from its own scope; any other component falls back to the
        // root scope via KoinAccess.
        return if (component is KoinScopeComponent) {
            component.scope.get<RetryingLivenessRepository>(qualifier, parameters)
        } else {
            KoinAccess.rootScopeOf(component).get<RetryingLivenessRepository>(qualifier, parameters)
        }
    }
}
