/*
 * Wraps a callback as a suspend coroutine-scope function that ignores the scope and hands the
 * stored result to the callback.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.CoroutineScope

internal class ConsumerSuspendLambda(
    private val block: Function1<FrameExtractorResult, Unit>,
    private val target: FrameExtractorResult
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block.invoke(target)
    }
}
