/*
 * Holds the suspended state of FileEventsQueue.handleMap between resumptions. When resumed, it
 * stores the incoming Result and calls handleMap again with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package co.belrabex.hyperkyc

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

// Continuation class for FileEventsQueue.handleMap
internal class MapSuspendContinuation(val queue: FileEventsQueue, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label = 0
    var owner: FileEventsQueue? = null
    var mutex: Mutex? = null
    var savedResult: Any? = null
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this entry as a resume rather than a first call to handleMap.
        label = label or Integer.MIN_VALUE
        return queue.handleMap(null, this)
    }
}
