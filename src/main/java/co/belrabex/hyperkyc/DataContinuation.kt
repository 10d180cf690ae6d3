package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class DataContinuation(
    private val owner: AsyncRunner
) : Continuation<Any?> {
    override val context: CoroutineContext = EmptyCoroutineContext

    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    override fun resumeWith(result: Result<Any?>) {
        this.result = result
        // Setting the sign bit marks a resume, so runAsyncAndAwait continues from the stored label
        // and result (a failure stays a failure) instead of starting over.
        label = label or Int.MIN_VALUE
        owner.runAsyncAndAwait(
            appContext = null,
            continuation = this
        )
    }
}
