/*
 * Sends the face flow to its failed state with an Unknown capture error through the view model's
 * navigator.
 */
package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.CaptureError
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

internal class FailureEmitter(private val viewModel: FaceCaptureViewModel) {
    operator fun invoke() {
        viewModel.navigator.value.navigateTo(
            FaceModuleState.Failed(CaptureError.Unknown)
        )
    }
}
