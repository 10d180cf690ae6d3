package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class KoinGetter(private val component: KoinComponent?, private val parameters: ParametersDefinition?) : () -> AnalyticsTracker {
    private val qualifier: Qualifier? = null

    override fun invoke(): AnalyticsTracker {
        // A scope component resolves from its own scope. Any other component, including null,
        // resolves through KoinAccess. The qualifier is always null, so the unqualified
        // AnalyticsTracker binding is used.
        return if (component is KoinScopeComponent) {
            val scope = component.scope
            scope.get(AnalyticsTracker::class, qualifier, parameters)
        } else {
            val scope = KoinAccess.rootScopeOf(component)
            scope.get(AnalyticsTracker::class, qualifier, parameters)
        }
    }
}
