/*
 * Resume hook that records the value it receives, sets the sign bit of label and re-enters the
 * owner's takePending().
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.sync.Mutex

internal class MutexLockContinuation2(
    private val ownerRef: FileEventsQueue
) {
    var owner: FileEventsQueue? = null
    var mutex: Mutex? = null
    var items: List<Any?>? = null
    var result: Any? = null
    var label: Int = 0

    suspend fun invokeSuspend(value: Any?): Any? {
        this.result = value
        this.label = this.label or Integer.MIN_VALUE
        return ownerRef.takePending()
    }
}
