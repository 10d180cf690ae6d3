/*
 * Resolves a BatchAnalyticsTracker from Koin on every invoke. A component that is a
 * KoinScopeComponent resolves it from its own scope, and any other component resolves it from the
 * root scope that KoinAccess.rootScopeOf returns.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class KoinInjectProvider(
    private val component: KoinComponent,
) : () -> BatchAnalyticsTracker {
    /**
     * Both stay null, so the default BatchAnalyticsTracker definition is resolved.
     */
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): BatchAnalyticsTracker = when (component) {
        is KoinScopeComponent -> component.scope.get(qualifier, parameters)
        else -> KoinAccess.rootScopeOf(component).get(qualifier, parameters)
    }
}
