/*
 * Switches the consent UI to a save error whose retry count is the view model's current attempt
 * count.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.ConsentErrorType
import co.belrabex.hyperkyc.ui.face.models.ConsentUIState

internal class SaveErrorLambda(
    private val viewModel: FaceCaptureViewModel,
) {
    suspend operator fun invoke() {
        viewModel.consentUiState.value =
            ConsentUIState.Error(
                retryCount = viewModel.attemptCount,
                errorType = ConsentErrorType.SAVE,
            )
    }
}
