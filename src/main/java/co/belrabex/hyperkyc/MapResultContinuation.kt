/*
 * Suspends on the owner's withTransactionId, passing null and false.
 */
package co.belrabex.hyperkyc

internal class MapResultContinuation(private val owner: RetryHandler) {

    suspend fun invokeSuspend() = owner.withTransactionId(null, false)
}
