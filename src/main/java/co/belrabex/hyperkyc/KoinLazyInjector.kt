/*
 * Function object that resolves an AnalyticsTracker from Koin on every call, with no qualifier and
 * with the optional parameter supplier passed through.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class KoinLazyInjector(
    private val comp: KoinComponent,
    private val parameter: (() -> ParametersHolder)?
) : () -> AnalyticsTracker {
    override fun invoke(): AnalyticsTracker {
        val qualifier: Qualifier? = null
        // Scoped components resolve from their own scope; any other component goes to the root
        // scope through KoinAccess.
        return if (comp is KoinScopeComponent) {
            comp.scope.get(AnalyticsTracker::class, qualifier, parameter)
        } else {
            KoinAccess.rootScopeOf(comp).get(AnalyticsTracker::class, qualifier, parameter)
        }
    }
}
