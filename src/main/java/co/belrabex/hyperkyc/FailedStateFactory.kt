/*
 * Supplies a new Failed face-module state carrying an Unknown capture error.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

internal object FailedStateFactory : () -> FaceModuleState {
    override fun invoke() = FaceModuleState.Failed(CaptureError.Unknown)
}
