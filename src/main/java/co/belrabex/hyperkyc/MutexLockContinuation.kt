/*
 * Keeps the state of FileEventsQueue.takePending, including the Mutex and two queue references,
 * between suspensions. On resume it stores the result, sets the sign bit of label and reenters
 * takePending with this frame; either the COROUTINE_SUSPENDED marker or a finished value goes back
 * to the caller unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class MutexLockContinuation(
    private val host: FileEventsQueue,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var previous: FileEventsQueue? = null
    var mutex: Mutex? = null
    var current: FileEventsQueue? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result;
        this.label = this.label or 0x80000000.toInt();
        var pendingResult = host.takePending(this);
        if (pendingResult === COROUTINE_SUSPENDED) {
            return pendingResult;
        }
        // The raw outcome is handed back as it is.
        var constructed = pendingResult;
        return constructed;
    }
}
