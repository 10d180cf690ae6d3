package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.KoinAccess
import co.belrabex.hyperkyc.WarmWebViewHolder
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves WarmWebViewHolder from the component's own scope when it has one, else from the root
 * scope.
 */
class WarmWebViewHolderProvider(private val component: KoinComponent) : () -> WarmWebViewHolder {
    private val qualifier: Qualifier? = null
    private val fn: (() -> ParametersHolder)? = null
    override fun invoke(): WarmWebViewHolder {
        return if (component is KoinScopeComponent) {
            // Both the qualifier and the parameters are null, so the plain unqualified binding is
            // used.
            component.scope.get(qualifier, fn)
        } else {
            KoinAccess.rootScopeOf(component).get(qualifier, fn)
        }
    }
}
