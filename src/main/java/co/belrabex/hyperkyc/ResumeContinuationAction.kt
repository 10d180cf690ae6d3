/*
 * Resumes a waiting coroutine with a frame extraction result; the isActive check skips cancelled
 * continuations so they are never resumed.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ResumeContinuationAction(
    private val continuation: CancellableContinuation<FrameExtractorResult>
) : (FrameExtractorResult) -> Unit {
    override fun invoke(result: FrameExtractorResult) {
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }
}
