/*
 * Publishes a CONFIG_FETCH ConsentUIState.Error to the view model's consent state and passes its
 * current attemptCount as retryCount. It does not change that count.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.ConsentErrorType
import co.belrabex.hyperkyc.ui.face.models.ConsentUIState

/**
 * Shows the config fetch error on the consent screen.
 */
internal class ConfigFetchErrorHandler(
    private val viewModel: FaceCaptureViewModel,
) {
    fun handle( ) {
        viewModel.consentUiState.value = ConsentUIState.Error(
            retryCount = viewModel.attemptCount,
            errorType = ConsentErrorType.CONFIG_FETCH
        )
    }
}
