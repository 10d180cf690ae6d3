/*
 * Feeds each event from the shared face-event flow into an AutoCaptureCollector; collecting a
 * shared flow suspends without completing normally.
 */
package co.belrabex.hyperkyc.ui.face

import kotlinx.coroutines.flow.MutableSharedFlow

internal class CollectEventsLambda(
    private val flow: MutableSharedFlow<FaceFlowEvent>,
    private val engine: FaceCameraEngine,
) {
    suspend operator fun invoke() {
        flow.collect(AutoCaptureCollector(engine))
    }
}
