/*
 * Collects the view model's consent state and updates the view from it: Loading shows a spinner,
 * Content binds the consent text and privacy policy and then shows it, and Error shows a retry
 * state.
 */
package co.belrabex.hyperkyc.ui.face.views

import co.belrabex.hyperkyc.ui.face.models.ConsentUIState

internal suspend fun collectConsentState(view: FaceConsentView) {
    view.viewModel.consentUiState.collect { uiState ->
        when (uiState) {
            ConsentUIState.Loading -> {
                view.showLoading()
            }

            is ConsentUIState.Content -> {
                view.bindConsentText(
                    view.consent.consentText,
                    view.consent.privacyPolicyLinkText,
                    uiState.privacyPolicy
                )
                view.showContent()
            }


            is ConsentUIState.Error -> {
                // The flag becomes true from the third retry on. For example, retryCount 2 passes
                // false and retryCount 3 passes true.
                view.showRetryState(uiState.retryCount >= 3)
            }
        }
    }
}
