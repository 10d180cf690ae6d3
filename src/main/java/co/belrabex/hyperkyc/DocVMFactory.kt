/*
 * Builds a DocVM for a Koin scope from the WorkflowUIState.DocCapture passed in the definition
 * parameters.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.DocVM
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object DocVMFactory : (Scope, ParametersHolder) -> DocVM {
    override fun invoke(scope: Scope, params: ParametersHolder): DocVM {
        // Without a DocCapture parameter the factory fails with DefinitionParameterException
        // naming the expected type, and no DocVM is built.
        val state = params.getOrNull<WorkflowUIState.DocCapture>()
            ?: throw DefinitionParameterException(
                "No value found for type '${WorkflowUIState.DocCapture::class.getFullName()}'"
            )
        return DocVM(state)
    }
}
