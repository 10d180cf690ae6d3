package co.belrabex.hyperkyc

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted [CameraFrame] to [target].
 *
 * @param target The presenter that receives the frames.
 */
internal class ForwardingCollector(private val target: DocCameraPresenter) : FlowCollector<CameraFrame> {
    /**
     * The upstream flow resumes only after processFrame returns for this frame.
     */
    override suspend fun emit(value: CameraFrame) {
        target.massDetect(value)
    }
}
