package co.belrabex.hyperkyc

import androidx.datastore.preferences.core.MutablePreferences

internal class RemovePreferenceLambda(
    private val store: CounterStore,
    private val key: String
) : suspend (MutablePreferences) -> Unit {
    /**
     * Removes only the faceNotPresentKey entry for key from this edit.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.remove(store.faceNotPresentKey(key))
    }
}
