/*
 * Resolves the UIConfigHolder from Koin each time it is invoked. It uses the component's own scope
 * when the component is a KoinScopeComponent and otherwise the root scope obtained through
 * KoinAccess.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinLazyResolver3(
    private val component: KoinComponent
) : Function0<UIConfigHolder> {
    /**
     * Both qualifier and parameters stay null, so the unqualified UIConfigHolder definition is
     * resolved with no parameters.
     */
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): UIConfigHolder = if (component is KoinScopeComponent) {
        component.scope.get(UIConfigHolder::class, this.qualifier, this.parameters)
    } else {
        KoinAccess.rootScopeOf(component)
            .get(UIConfigHolder::class, this.qualifier, this.parameters)
    }
}
