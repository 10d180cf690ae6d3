/*
 * Resets attempts, shows consent content with the fetched privacy policy, then asks for
 * permission.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.ui.face.models.ConsentUIState
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

internal class RequestPermissionLambda(
    private val viewModel: FaceCaptureViewModel,
) {
    suspend operator fun invoke() {
        viewModel.attemptCount = 0
        viewModel.consentUiState.value =
            ConsentUIState.Content(
                privacyPolicy = viewModel.fetchedPrivacyPolicyUrl.orEmpty(),
            )
        // The post-increment passes the count before it is raised, so the first request carries 0
        // and the next carries 1.
        FaceCaptureViewModel.navigatorOf(viewModel).navigateTo(
            FaceModuleState.RequestPermission(viewModel.permissionRequestCount++),
        )
    }
}
