package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class UiConfigProvider(
    private val component: KoinComponent
) : () -> UIConfigHolder {

    private val qualifier: Qualifier? = null
    private val parameters: ParametersDefinition? = null

    /**
     * Resolves UIConfigHolder from the component's own scope when it has one, otherwise from the
     * Koin instance the component gives, with no qualifier or parameters.
     */
    override fun invoke(): UIConfigHolder {
        return component.let {
            if (it is KoinScopeComponent) {
                it.scope.get(
                    qualifier = qualifier,
                    parameters = parameters
                )
            } else it.getKoin().get(
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }

}
