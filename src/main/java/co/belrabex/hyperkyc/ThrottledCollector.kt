/*
 * Flow collector that passes a value downstream only when at least intervalMillis have passed
 * since the last value it passed; other values are dropped.
 */
package co.belrabex.hyperkyc

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ThrottledCollector<T>(
    val lastEmit: Ref.LongRef,
    val intervalMillis: Long,
    val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val now = System.currentTimeMillis()
        // For example, with an interval of 500 and the last emit at 1000, a value at 1300 is
        // dropped and a value at 1500 is emitted. lastEmit is shared through a Ref, so the
        // timestamp is updated before the downstream emit runs.
        if (now - lastEmit.element >= intervalMillis) {
            lastEmit.element = now
            downstream.emit(value)
        }
    }
}
