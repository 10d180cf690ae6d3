/*
 * Acts as a Koin definition that builds a BarcodeViewModel from the WorkflowUIState.BarcodeCapture
 * passed as a parameter. If no such parameter is supplied, it throws DefinitionParameterException
 * naming the missing type.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object BarcodeCaptureFactory : (Scope, ParametersHolder) -> BarcodeViewModel {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): BarcodeViewModel {
        val capture = parametersHolder.getOrNull<WorkflowUIState.BarcodeCapture>(
            WorkflowUIState.BarcodeCapture::class
        ) ?: throw DefinitionParameterException(
            "No value found for type '${WorkflowUIState.BarcodeCapture::class.getFullName()}'"
        )
        // The second constructor argument is always null here.
        return BarcodeViewModel(capture, null)
    }
}
