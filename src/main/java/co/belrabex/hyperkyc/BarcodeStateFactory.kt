/*
 * Koin definition that builds the barcode module's navigator. It takes the BarcodeModuleState
 * passed as a definition parameter and pairs it with FailedBarcodeStateFactory. If no state was
 * supplied, it throws DefinitionParameterException.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object BarcodeStateFactory : (Scope, ParametersHolder) -> ModuleNavigator<*> {

    override fun invoke(scope: Scope, params: ParametersHolder): ModuleNavigator<*> {
        val currentState = params.getOrNull<BarcodeModuleState>()
            ?: throw DefinitionParameterException("No value found for type '${BarcodeModuleState::class.getFullName()}'")

        return ModuleNavigator<BarcodeModuleState>(
                currentState,
                FailedBarcodeStateFactory
            )
    }
}
