/*
 * Singleton predicate object that can stand in for any (DocModuleState) -> Boolean lambda and is
 * true only for Instructions states.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.ui.doc.models.DocModuleState

/**
 * Checks if state is Instructions
 */
internal object IsInstructionsState : (DocModuleState) -> Boolean {
    override fun invoke(state: DocModuleState): Boolean = state is DocModuleState.Instructions
}
