/*
 * Runs a suspend block on Dispatchers.Default and returns its result to the calling coroutine.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DefaultDispatch {

    suspend fun <R> withDefaultContext(block: suspend CoroutineScope.() -> R) : R {
        return withContext(Dispatchers.Default) { block() }
    }

}
