/*
 * Carries the locals of RetryingLivenessRepository.submitLiveness, from request to parser, across
 * suspensions. Each resume saves the incoming result, sets the sign bit of label and calls
 * submitLiveness again with three null arguments and this frame.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ScopeCallContinuation(
    private val owner: RetryingLivenessRepository,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var request: Any? = null
    var capture: Any? = null
    var policy: Any? = null
    var coordinator: Any? = null
    var parser: Any? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result;
        this.label = this.label or 0x80000000.toInt();
        return owner.submitLiveness(null, null, null, this);
    }
}
