/*
 * Koin definition that builds a FaceCaptureViewModel from the WorkflowUIState.FaceCapture supplied
 * as a definition parameter.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object FaceCaptureStateFactory : (Scope, ParametersHolder) -> FaceCaptureViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FaceCaptureViewModel {
        // The state must be passed by the caller. Without it, resolution fails with
        // DefinitionParameterException naming the expected type.
        val state = parameters.getOrNull<WorkflowUIState.FaceCapture>()
        return if (state != null) {
            FaceCaptureViewModel(state)
        } else {
            throw DefinitionParameterException("No value found for type '${WorkflowUIState.FaceCapture::class.getFullName()}'")
        }
    }
}
