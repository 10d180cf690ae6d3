/*
 * Supplies a ViewModelStore as a function, always taking it from the activity, so a fragment and
 * its host activity share one store.
 */
package co.belrabex.hyperkyc

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(val activity: ComponentActivity) : () -> ViewModelStore {
    private var fragment: Fragment? = null

    constructor(fragment: Fragment) : this(fragment.requireActivity()) {
        this.fragment = fragment
    }

    /**
     * With a fragment, the activity is looked up again at call time, so this throws if the
     * fragment has been detached.
     */
    override fun invoke(): ViewModelStore {
        fragment?.let { fragment ->
            val storeOwner = fragment.requireActivity()
            return storeOwner.viewModelStore
        }
        return activity.viewModelStore
    }
}
