/*
 * Gives any Context one preferences DataStore per process, backed by a file named
 * hyperkyc_retry_store.
 */
package co.belrabex.hyperkyc

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.retryDataStore: DataStore<Preferences>
      by
        preferencesDataStore(
            name = "hyperkyc_retry_store",
        )
