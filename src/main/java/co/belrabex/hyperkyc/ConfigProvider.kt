/*
 * Supplies a ThemeStyler from Koin for a component on each invocation, resolving with a null
 * qualifier and the optional parameters factory.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.ThemeStyler
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ConfigProvider(
    private val component: KoinComponent,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ThemeStyler> {
    /**
     * Always null, so the unqualified ThemeStyler definition is the one looked up.
     */
    private val qualifier: Qualifier? = null

    override fun invoke(): ThemeStyler {
        // Scoped components resolve from their own scope, others from the root scope
        return if (component is KoinScopeComponent) {
            component.scope.get<ThemeStyler>(qualifier, parameters)
        } else {
            KoinAccess.rootScopeOf(component).get<ThemeStyler>(qualifier, parameters)
        }
    } }
