// ContinuationImpl is internal to the Kotlin standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation that re-enters CameraPreviewView.awaitFrame on resumption, carrying the resume
 * result and a state word.
 */
internal class ReadFileBytesContinuation(
    @JvmField val owner: CameraPreviewView,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    /**
     * Starts as a success holding null until invokeSuspend stores the real result.
     */
    @JvmField
    var result: Result<Any?> = Result.success(null)

    @JvmField
    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing in Int.MIN_VALUE sets the top bit and keeps the low bits, so 2 becomes 0x80000002.
        this.state = this.state or Int.MIN_VALUE
        // Whatever awaitFrame returns goes straight back to invokeSuspend's caller.
        return this.owner.awaitFrame(this)
    }
}
