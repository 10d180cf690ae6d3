/*
 * Predicate that is true only when a face-module state is a Capture state.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

internal object CaptureStateMatcher : (FaceModuleState) -> Boolean {
    override fun invoke(state: FaceModuleState) =
        state is FaceModuleState.Capture
}
