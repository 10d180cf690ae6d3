/*
 * Calls host.flush every 5000 ms, the first after one full delay, until the scope is cancelled.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.periodicTick(host: SessionTracker) {
    while (isActive) {
        delay(5000L)
        host.flush()
    }
}
