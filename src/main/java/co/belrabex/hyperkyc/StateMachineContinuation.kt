/*
 * Continuation that resumes RetryHandler.evaluateRetry, holding a source handler, a target
 * ResultState, the resumed value and a label, and re-entering evaluateRetry with four nulls and
 * itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("unused")
internal class StateMachineContinuation(
    private val owner: RetryHandler,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var source: RetryHandler? = null
    var target: ResultState? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(p0: Result<Any?>): Any? {
        // Stores the Result's raw inner value rather than the Result object that
        // ProcessContinuation keeps.
        result = p0.value
        label = label or Integer.MIN_VALUE
        return owner.evaluateRetry(null, null, null, null, this)
    }
}
