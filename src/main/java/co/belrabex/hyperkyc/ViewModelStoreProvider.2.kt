package co.belrabex.hyperkyc

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Scopes view models to the host activity, and throws if the fragment is detached.
 */
class ViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        val storeOwner = fragment.requireActivity()
        return storeOwner.viewModelStore
    }
}
