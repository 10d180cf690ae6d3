package co.belrabex.hyperkyc

import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Frames can be pulled through frames or awaitFrame, or pushed to the frame handler.
 */
interface FrameSource {
    val frames: ReceiveChannel<Any?>
    suspend fun awaitFrame(): Any?
    fun setFrameHandler(handler: (Any?) -> Unit)
    fun setStopHandler(handler: () -> Unit)
    fun startCapture()
}
