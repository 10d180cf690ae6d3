/*
 * Resolves a ThemeStyler through Koin on every call. It comes from the component's own scope when
 * the component is a KoinScopeComponent, and otherwise from the root scope obtained through
 * KoinAccess.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.KoinAccess
import co.belrabex.hyperkyc.ui.config.ThemeStyler

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class ConfigProvider(private val component: KoinComponent) : (() -> ThemeStyler) {
    /**
     * Both stay null, so every lookup targets the unqualified binding with no injected parameters.
     */
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): ThemeStyler = if (component is KoinScopeComponent) {
        component.scope.get(qualifier, parameters)
    } else {
        KoinAccess.rootScopeOf(component).get(qualifier, parameters)
    }
}
