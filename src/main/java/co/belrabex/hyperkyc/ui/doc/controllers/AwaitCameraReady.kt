/*
 * Asks the controller to close the camera, suspends until the processor's camera state flow
 * reports Closed or Error, then resumes a continuation supplied by the caller.
 */
package co.belrabex.hyperkyc.ui.doc.controllers

import co.belrabex.hyperkyc.ui.doc.capture.models.DocCameraState
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.first
import kotlin.coroutines.resume

internal class AwaitCameraReady(
    private val controller: DocCameraController,
    private val continuation: CancellableContinuation<Unit>
) {

    suspend operator fun invoke() {
        controller.closeCamera()

        // Wait until the camera has shut down or failed
        controller.docProcessor.cameraStateFlow.first { state ->
            state is DocCameraState.Closed ||
                    state is DocCameraState.Error
        }

        // Resumes with Unit in both outcomes, so the caller cannot tell a clean close from an
        // error.
        continuation.resume(Unit)
    }
}
