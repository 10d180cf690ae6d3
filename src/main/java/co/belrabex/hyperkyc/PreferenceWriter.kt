/*
 * Replaces all stored preferences with a single transaction-id entry holding the given value.
 */
package co.belrabex.hyperkyc

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferenceWriter(private val value: String) {
    suspend fun invoke(preferences: MutablePreferences) {
        // Clearing first leaves no other keys after the write.
        preferences.clear();

        preferences.set<String>(CounterStore.Keys.transactionIdKey, value)
    }
}
