/*
 * Continuation that resumes FaceDetectionPipeline.processFrame. It keeps the pipeline and its
 * input across suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class MetaContinuation(
    val detector: FaceDetectionPipeline,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var savedPipeline: FaceDetectionPipeline? = null
    var savedInput: PipelineInput? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    /**
     * Records the result and sets label's top bit, then re-enters processFrame with a null input
     * and itself as the continuation.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return detector.processFrame(null, this)
    }
}
