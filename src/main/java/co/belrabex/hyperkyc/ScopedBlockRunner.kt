package co.belrabex.hyperkyc

import kotlinx.coroutines.CoroutineScope

/**
 * Runs a suspend [block] that has a [CoroutineScope] as its receiver.
 */
internal class ScopedBlockRunner(
    private val block: suspend CoroutineScope.() -> Any?,
) {
    /** Runs [block] with [scope] as its receiver and returns its result */
    suspend fun run(scope: CoroutineScope): Any? = scope.block()
}
