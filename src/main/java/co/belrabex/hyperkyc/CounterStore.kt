/*
 * Keeps retry counters for one transaction in a Preferences DataStore taken from the app context.
 * markFaceNotPresent stores the transaction id. Every other read or write derives its keys from
 * that id, so counters are only recorded once an id has been stored. incrementRetryCount and
 * getAttemptCounts build the same "retry_<id>_<last path segment>[_subpath]" key.
 * withAttemptCounts only reads the counts and adds the next values to an outgoing map, while
 * recordAttempt does the writing. clearIfTransactionMatches empties the whole store when the
 * stored id matches.
 */
package co.belrabex.hyperkyc

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.flow.first

class CounterStore {
    private val dataStore: DataStore<Preferences> = AppContext.appCtx.retryDataStore

    /**
     * total_attempts is not scoped by transaction id, so it keeps growing across steps until the
     * store is cleared.
     */
    object Keys {
        val transactionIdKey = stringPreferencesKey("transaction_id")
        val totalAttemptsKey = intPreferencesKey("total_attempts")

    }

    /**
     * A null or blank id falls back to the shared key "face_not_present"; for example, id "abc"
     * gives "face_not_present_abc".
     */
    internal fun faceNotPresentKey(transactionId: String?): Preferences.Key<Int> {
        val keyName = if (transactionId?.isNotBlank() == true) {
            "face_not_present_$transactionId"
        } else {
            "face_not_present"
        }
        return intPreferencesKey(keyName)
    }

    suspend fun markFaceNotPresent(transactionId: String) {
        // Both values are written in one edit, so they are applied together.
        dataStore.edit { prefs ->
            prefs[Keys.transactionIdKey] = transactionId
            prefs[faceNotPresentKey(transactionId)] = 1
        }
    }
    
    suspend fun getTransactionId(): String? {
        val prefs = dataStore.data.first()
        return prefs[Keys.transactionIdKey]
    }

    /**
     * The argument is non-null, so a store with no id never matches. On a match, clear() removes
     * every key, including all counters and the total.
     */
    suspend fun clearIfTransactionMatches(transactionId: String) {
        val storedTransactionId = getTransactionId()
        if (storedTransactionId == transactionId) {
            dataStore.edit { it.clear() }
            clearTransactionId()
        }
    }

    suspend fun incrementRetryCount(path: String, subpath: String?) {
        val transactionId = getTransactionId()
        // When no id is stored, nothing is counted and no key is written.
        if (transactionId == null) {
            "204bad60e12357a94cebab4cae2aba72c7c0a071224289b75ccc29bfb127a367${path}ed674c546b0661b2aaf596fbb7303532e00d9ea13aa71c8a220022e36e8a3558$subpath".logD()
            return
        }

        // For example, id "t1", path "api/v1/selfie" and subpath "front" give
        // "retry_t1_selfie_front". This key must match the one built in getAttemptCounts.
        val keyBuilder = StringBuilder("retry_").append(transactionId).append("_").append(path.substringAfterLast("/"))
        subpath?.let { keyBuilder.append("_$it") }
        val key = intPreferencesKey(keyBuilder.toString())
        
        "f0f6bdd3515cfe687b7f81e22a9414a61d0d5f1f56de503672ca63be8e266e81${key.name}1bc63f55bb1fe83797640d0055dd02f8fab61622c2fb96b11f48061b0614004a${path}ed674c546b0661b2aaf596fbb7303532e00d9ea13aa71c8a220022e36e8a3558$subpath".logD()
        // A missing counter starts at 0. The step counter and the total are incremented in the
        // same edit.
        dataStore.edit { preferences ->
            preferences[key] = (preferences[key] ?: 0) + 1
            preferences[Keys.totalAttemptsKey] = (preferences[Keys.totalAttemptsKey] ?: 0) + 1
        }
    }

    /**
     * Returns true even when no id is stored and nothing was counted.
     */
    suspend fun recordAttempt(path: String, subpath: String?): Boolean {
        incrementRetryCount(path, subpath)
        return true
    }

    suspend fun getAttemptCounts(path: String, subpath: String?): AttemptCounts {
        // With no stored id, both counts are reported as 0.
        val transactionId = getTransactionId() ?: return AttemptCounts(0, 0)
        val prefs = dataStore.data.first()
        val keyBuilder = StringBuilder("retry_").append(transactionId).append("_").append(path.substringAfterLast("/"))
        subpath?.let { keyBuilder.append("_$it") }
        val key = intPreferencesKey(keyBuilder.toString())
        val attemptsForKey = prefs[key] ?: 0
        val totalAttempts = prefs[Keys.totalAttemptsKey] ?: 0
        return AttemptCounts(attemptsForKey, totalAttempts)
    }

    suspend fun withAttemptCounts(
        info: Map<String, String>,
        path: String,
        subpath: String?
    ): Map<String, String> {
        val counts = getAttemptCounts(path, subpath)
        // For example, stored counts of 2 and 5 produce attempts "3" and totalAttempts "6".
        val nextAttemptsForKey = counts.attemptsForKey + 1
        val nextTotalAttempts = counts.totalAttempts + 1
        "e307e0f14fc74866c021ff915bc64a6e07aeb9f66abaa6eb9647a4209e90301f${path}ed674c546b0661b2aaf596fbb7303532e00d9ea13aa71c8a220022e36e8a3558${subpath}36a9e7f1c95b82ffb99743e0c5c4ce95d83c9a430aac59f84ef3cbfab6145068storedAttemptsForKey=${counts.attemptsForKey} storedTotalAttempts=${counts.totalAttempts} sending attempts=$nextAttemptsForKey totalAttempts=$nextTotalAttempts".logD()
        // With map plus, the right-hand entries win, so any existing "attempts" or "totalAttempts"
        // in info are replaced.
        return info + mapOf(
            "attempts" to nextAttemptsForKey.toString(),
            "totalAttempts" to nextTotalAttempts.toString()
        )
    }

    /**
     * Returns 1 after markFaceNotPresent for the current id, otherwise 0.
     */
    suspend fun getRetryCount(): Int {
        val transactionId = getTransactionId()
        var faceNotPresentCount = 0
        val prefs = dataStore.data.first()
        faceNotPresentCount = prefs[faceNotPresentKey(transactionId)] ?: 0
        return faceNotPresentCount
    }

    suspend fun clearTransactionId(){
        val transactionId = getTransactionId()
        dataStore.edit { preferences ->
            preferences.remove(Keys.transactionIdKey)
        }
    }

    suspend fun getStoredAttemptCount(): Int {
        var count = 0
        val t = getTransactionId()
        dataStore.edit {
            if (t?.isNotEmpty() == true) {
                // Only Int values under "retry_<id>_" are summed, so "total_attempts" is excluded.
                // The trailing underscore keeps id "t1" from matching keys for "t10".
                count = it.asMap().entries.sumOf { (k, v) -> if (k.name.startsWith("retry_${t}_") && v is Int) v else 0 }

            }
        }
        return count
    }

    private fun String.logD() = HyperLogger.getInstance().log(HyperLogger.Level.DEBUG, "CounterStore - $this")

    /** Stored attempts for one step key, and for the whole transaction. */
    data class AttemptCounts(val attemptsForKey: Int, val totalAttempts: Int)
}
