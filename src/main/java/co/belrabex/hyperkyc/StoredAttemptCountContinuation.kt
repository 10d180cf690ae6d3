package co.belrabex.hyperkyc

internal class StoredAttemptCountContinuation(private val owner: RetryAttemptStore) {

    /**
     * Returns whatever getStoredAttemptCount yields, with no handling of its own.
     */
    suspend fun invokeSuspend() = owner.getStoredAttemptCount()
}
