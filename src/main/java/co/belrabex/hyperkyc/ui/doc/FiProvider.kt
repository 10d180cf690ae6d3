package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.HyperKycState
import co.belrabex.hyperkyc.KoinScopeUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FiProvider(private val component: KoinComponent) : (() -> HyperKycState) {
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    /**
     * Resolves HyperKycState from the component's scope if it has one, else from the root scope.
     * Every call repeats the lookup.
     */
    override fun invoke(): HyperKycState =
        if (component is KoinScopeComponent) {
            component.scope.get<HyperKycState>(qualifier, parameters)
        } else {
            KoinScopeUtil.rootScopeOf(component).get(qualifier, parameters)
        }
}
