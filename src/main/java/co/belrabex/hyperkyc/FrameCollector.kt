package co.belrabex.hyperkyc

import kotlinx.coroutines.flow.receiveAsFlow

internal class FrameCollector(
    val viewModel: CaptureStateHolder
) {
    /**
     * Suspends until the frames channel closes or the collecting coroutine is cancelled.
     */
    suspend fun collectFrames() {
        viewModel.camera.frames.receiveAsFlow().collect(FrameFlowCollector(viewModel))
    }
}
