/*
 * Suspending wrapper that returns the counter store's stored attempt count.
 */
package co.belrabex.hyperkyc

internal class StoredAttemptCountContinuation(private val owner: CounterStore) {

    suspend fun invokeSuspend() = owner.getStoredAttemptCount()
}
