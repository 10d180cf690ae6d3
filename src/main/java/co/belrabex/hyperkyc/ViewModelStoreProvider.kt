package co.belrabex.hyperkyc

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Function-typed, so it fits where a store lambda is expected. It always returns the activity's
 * store.
 */
internal class ViewModelStoreProvider(val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
