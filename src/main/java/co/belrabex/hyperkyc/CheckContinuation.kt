/*
 * Continuation that resumes CaptureUploadRepository.uploadCapture. It holds the suspended call's
 * saved locals in the L and Z fields, along with the last result and a label. On resumption it
 * re-enters uploadCapture with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CheckContinuation(
    internal val repo: CaptureUploadRepository,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    internal var `L$0`: Any? = null
    internal var `L$1`: Any? = null
    internal var `L$2`: Any? = null
    internal var `L$3`: Any? = null
    internal var `L$4`: Any? = null
    internal var `L$5`: Any? = null
    internal var `Z$0`: Boolean = false
    internal var result: Result<Any?> = Result.success(null)
    internal var label: Int = 0

    /**
     * Stores the incoming result and sets the top bit of label while keeping its lower bits. It
     * then calls uploadCapture with null and false arguments, so the call's progress comes only
     * from this object's saved state.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        @Suppress("UNCHECKED_CAST")
        return (repo::uploadCapture as (DocCaptureResult?, WorkflowUIState.DocCapture?, Boolean, String?, Continuation<Any?>) -> Any?)(null, null, false, null, this)
    }
}
