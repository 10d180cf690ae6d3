/*
 * Increments the integer stored under faceNotPresentKey(key) in a preferences edit, counting a
 * missing value as 0 so the first call stores 1. It copies the new count into counter so the
 * caller can read it afterwards.
 */
package co.belrabex.hyperkyc

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal class PreferenceCounterIncrement(
    private val repository: CounterStore,
    private val key: String,
    private val counter: Ref.IntRef
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(state: MutablePreferences) {
        val current =
            (state[repository.faceNotPresentKey(key)]
                ?: 0) + 1
        state[repository.faceNotPresentKey(key)] =
            current
        counter.element = current
    }
}
