package co.belrabex.hyperkyc.ui.face.controllers

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.first
import kotlin.coroutines.resume

internal class CameraReadyWaiter(
    private val controller: FaceCameraController,
    private val continuation: CancellableContinuation<Result<Unit>>
) {

    // Closes the camera, waits until it reports a closed or error state, then resumes the caller.
    suspend fun run() {
        controller.closeCamera()
        // Suspends until a matching state appears; if none arrives, the caller stays suspended.
        controller.engine.cameraStateFlow.first { it != null && ClosedOrErrorChecker(it).isClosedOrError() }
        // Reports success even when the engine ended in Error.
        continuation.resume(Result.success(Unit))
    }
}
