/*
 * Describes a camera frame supplier that delivers frames through a channel or a suspending wait,
 * with frame and stop callbacks.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.channels.ReceiveChannel

interface FrameSource {
    val frames: ReceiveChannel<CameraFrame>
    suspend fun awaitFrame(): CameraCapture
    fun setFrameHandler(handler: (Any?) -> Unit)
    fun setStopHandler(handler: () -> Unit)
    fun startCapture()
    fun stopPreview()
}
