/*
 * Ignores the Koin scope and parameters and builds a new default UIConfigHolder on every
 * invocation.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin `single` definition that creates a [UIConfigHolder].
 */
internal object UiConfigSingleDefinition : (Scope, ParametersHolder) -> UIConfigHolder {
    override fun invoke(scope: Scope, parameters: ParametersHolder): UIConfigHolder =
        UIConfigHolder()
}
