/*
 * Holds the suspended state of CounterStore.clearIfTransactionMatches. On resume it stores the
 * incoming Result in lastModified and calls that function again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation class for CounterStore.clearIfTransactionMatches
internal class StringSuspendContinuation(val store: CounterStore, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var owner: CounterStore? = null
    var path: String? = null
    var lastModified: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.lastModified = result
        // The sign bit marks this entry as a resume rather than a first call.
        label = label or Integer.MIN_VALUE
        return store.clearIfTransactionMatches(null, this)
    }
}
