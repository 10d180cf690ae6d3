/*
 * Runs saveAllFrames inside a coroutine and writes the Int it returns into a shared Ref.IntRef,
 * where the caller reads it afterwards.
 */
package co.belrabex.hyperkyc

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class IntRefUpdater(
    private val resultRef: Ref.IntRef,
    private val provider: FrameRecorder
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        resultRef.element = provider.saveAllFrames()
    }
}
