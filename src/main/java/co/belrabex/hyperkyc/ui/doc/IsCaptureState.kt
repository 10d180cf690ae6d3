/*
 * Singleton function object, passable wherever a (DocModuleState) -> Boolean is expected, that is
 * true only for Capture states.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.ui.doc.models.DocModuleState

/**
 * Checks if state is Capture
 */
internal object IsCaptureState : (DocModuleState) -> Boolean {
    override fun invoke(state: DocModuleState): Boolean = state is DocModuleState.Capture
}
