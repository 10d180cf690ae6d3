/*
 * Koin definition lambda that ignores its scope and parameters and returns a new ThemeStyler.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.ThemeStyler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ScannerConfigFactory : (Scope, ParametersHolder) -> ThemeStyler {
    override fun invoke(scope: Scope, parameters: ParametersHolder) = ThemeStyler()
}
