/*
 * Resolves a Gson instance through Koin on every call, from the component's scope when it is a
 * KoinScopeComponent and from the root scope otherwise.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.KoinAccess

import com.google.gson.Gson

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class GsonProvider(private val component: KoinComponent) : (() -> Gson) {
    /**
     * Left null, so lookups use the unqualified Gson binding with no parameters.
     */
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): Gson = if (component is KoinScopeComponent) {
        component.scope.get(qualifier, parameters)
    } else {
        KoinAccess.rootScopeOf(component).get(qualifier, parameters)
    }
}
