/*
 * A predicate over FaceModuleState that is true only for FaceModuleState.Capture instances and
 * false for every other state.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

internal object CaptureStateFilter : Function1<FaceModuleState,Boolean> {
    override fun invoke(state: FaceModuleState): Boolean {
        return state is FaceModuleState.Capture
    }
}
