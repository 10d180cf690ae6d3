/*
 * Collects a flow through a ThrottledCollector that wraps the downstream collector with the given
 * timeout.
 */
package co.belrabex.hyperkyc

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ThrottledFlowCollector<T>(
    private val flow: Flow<T>,
    private val timeoutMillis: Long
) {
    suspend fun run(collector: FlowCollector<T>) {
        // A fresh LongRef on each run keeps the last-emit time of each collection separate.
        val lastEmit = Ref.LongRef()

        flow.collect(
            ThrottledCollector(
                lastEmit,
                timeoutMillis,
                collector
            )
        )
    }
}
