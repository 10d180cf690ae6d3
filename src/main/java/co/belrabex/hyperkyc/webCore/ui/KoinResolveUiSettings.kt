/*
 * Internal resolver that returns the ThemeStyler bound in Koin whenever it is called. The null
 * qualifier and parameter fields make each call an untagged lookup with no arguments, done in the
 * component's own scope when it has one.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.KoinAccess
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class KoinResolveUiSettings(
    private val component: KoinComponent
): () -> ThemeStyler {
    private val qualifier: Qualifier? = null
    private val function: (() -> ParametersHolder)? = null
    override fun invoke(): ThemeStyler {
        return if (component is KoinScopeComponent) {
            component.scope.get(
                ThemeStyler::class, qualifier, function
            )
        } else {
            KoinAccess.rootScopeOf(component).get(ThemeStyler::class, qualifier, function)
        }
    }
}
