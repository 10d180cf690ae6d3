/*
 * Each call returns a new Failed doc module state carrying CameraResult.Stopped.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.models.DocModuleState

internal object DocFailedStateFactory : () -> DocModuleState {
    override fun invoke(): DocModuleState {
        return DocModuleState.Failed(CameraResult.Stopped)
    }
}
