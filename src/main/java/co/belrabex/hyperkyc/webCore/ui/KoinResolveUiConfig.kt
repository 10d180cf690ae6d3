/*
 * Supplies a UIConfigHolder on demand: every call to invoke performs a fresh Koin lookup rather
 * than keeping the first result. The scope used depends on whether the wrapped component carries
 * its own scope.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.KoinAccess
import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinResolveUiConfig(
    private val component: KoinComponent,

    ): () -> UIConfigHolder {
    private val qualifier: Qualifier? = null
    /**
     * Kept null, so the resolved definition receives no injected parameters.
     */
    private val function: (() -> ParametersHolder)? = null
    override fun invoke(): UIConfigHolder {
        return if (component is KoinScopeComponent) {
            component.scope.get(
                UIConfigHolder::class, qualifier, function
            )
        } else {
            KoinAccess.rootScopeOf(component).get(UIConfigHolder::class, qualifier, function)
        }
    }
}
