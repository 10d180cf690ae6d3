/*
 * Continuation that resumes CprRepository.checkCpr: it stores the resumed value, rethrowing at
 * once on failure, sets the sign bit of label to mark a resume, and calls checkCpr again with
 * itself.
 */
package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class ResultContinuation(
    private val owner: CprRepository
): Continuation<Any?> {

    var savedValue: Any? = null
    var result: Any? = null
    var label: Int = 0

    override val context: CoroutineContext = EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        this.result = result.getOrThrow()
        label = label or Int.MIN_VALUE
        val repository: Any = owner
        CprRepository.checkCpr(
            obj = repository,
            result = null,
            continuation = this
        )
    }
}
