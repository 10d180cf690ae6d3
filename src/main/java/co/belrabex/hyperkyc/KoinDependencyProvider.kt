package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves an [AnalyticsTracker] from the Koin scope of [component].
 *
 * If [component] is a [KoinScopeComponent], its own scope is used.
 * Otherwise, the scope returned by [KoinAccess.rootScopeOf] is used.
 */
internal class KoinDependencyProvider(
    private val component: KoinComponent,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AnalyticsTracker {

    /**
     * This is always null, so the unqualified AnalyticsTracker definition is resolved.
     */
    private val qualifier: Qualifier? = null

    override fun invoke(): AnalyticsTracker {
        val koinScope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            KoinAccess.rootScopeOf(component)
        }
        // Lookup runs on every invoke, so whether the same instance comes back depends on how the
        // Koin definition is declared.
        return koinScope.get<AnalyticsTracker>(qualifier = qualifier, parameters = parameters)
    }
}
