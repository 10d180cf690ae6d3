/*
 * Drains the presenter's frame channel, passing each frame to ForwardingCollector until the
 * channel closes.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.flow.receiveAsFlow

internal class FrameCollector(
    val viewModel: DocCameraPresenter
) {
    suspend fun collectFrames() {
        viewModel.stateStore.frames.receiveAsFlow().collect(ForwardingCollector(viewModel))
    }
}
