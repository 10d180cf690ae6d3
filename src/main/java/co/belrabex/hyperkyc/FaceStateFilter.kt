/*
 * Accepts every FaceModuleState it is given, because the parameter type already satisfies the
 * check.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

internal class FaceStateFilter: (FaceModuleState) -> Boolean {
	override fun invoke(state: FaceModuleState): Boolean {
		return state is FaceModuleState
	}
}
