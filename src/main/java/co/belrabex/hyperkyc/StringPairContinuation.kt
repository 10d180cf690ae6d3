/*
 * Keeps the state of CounterStore.getAttemptCounts, three strings and the store, across
 * suspensions. On resume it saves the result, ORs Integer.MIN_VALUE, the sign bit, into label and
 * reenters getAttemptCounts with two nulls and this frame.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StringPairContinuation(
    private val host: CounterStore,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var owner: CounterStore? = null
    var first: String? = null
    var second: String? = null
    var third: String? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        return host.getAttemptCounts(null, null, this)
    }
}
