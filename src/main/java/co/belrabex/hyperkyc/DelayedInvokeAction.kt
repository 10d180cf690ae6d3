/*
 * Waits the owner's startTimeMs, then calls its timeout action if one is set.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.delay

internal class DelayedInvokeAction(private val owner: CountdownTimer) {
    suspend fun run() {
        delay(owner.startTimeMs)
        owner.timeoutAction?.invoke()
    }
}
