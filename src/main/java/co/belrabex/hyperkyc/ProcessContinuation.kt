/*
 * Continuation that resumes ConfigRepository.fetchRemoteConfig: it keeps the resumed Result, two
 * saved slots and a label, and on resume re-enters fetchRemoteConfig with itself as continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

@Suppress("unused")
internal class ProcessContinuation(
    private val owner: ConfigRepository,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var savedFirst: Any? = null
    var savedSecond: Any? = null
    var label: Int = 0
    override fun invokeSuspend(p0: Result<Any?>): Any? {
        result = p0
        // Sets the sign bit and keeps the lower bits, so label 2 becomes Integer.MIN_VALUE or 2.
        label = label or Integer.MIN_VALUE
        return owner.fetchRemoteConfig(null, false, this)
    }
}
