/*
 * Drains the controller's frame channel, passing each frame to a FrameCollector that shares this
 * scope and the caller's first-frame flag.
 */
package co.belrabex.hyperkyc.ui.face

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.collectFrames(
    controller: FaceCameraEngine,
    firstFrameSeen: Ref.BooleanRef
) {
    controller.stateStore.frames.receiveAsFlow().collect(FrameCollector(this, firstFrameSeen, controller))
}
