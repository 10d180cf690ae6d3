package co.belrabex.hyperkyc.ui.custom.delegates

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import co.belrabex.hyperkyc.FragmentViewBindingProperty

/**
 * Watches the fragment of a [FragmentViewBindingProperty]: each view it creates gets an observer
 * that drops the cached binding when that view is destroyed, so the next view binds afresh.
 */
class FragmentViewBindingObserver(
    private val property: FragmentViewBindingProperty<*>,
) : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        property.fragment.viewLifecycleOwnerLiveData.observe(property.fragment) { viewOwner ->
            viewOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    property.binding = null
                }
            })
        }
    }
}
