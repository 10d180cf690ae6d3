package co.belrabex.hyperkyc

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Wipes all entries from a preferences snapshot.
 */
internal class ClearPreferencesAction {
    /**
     * Removes every key from the given mutable snapshot. An empty snapshot stays empty.
     */
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs.clear()
    }
}
