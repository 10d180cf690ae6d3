/*
 * Property delegate that builds a fragment's view binding on first read and caches it. The init
 * block hands this delegate to a FragmentViewBindingObserver registered on the fragment's
 * lifecycle.
 */
package co.belrabex.hyperkyc

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewbinding.ViewBinding
import co.belrabex.hyperkyc.ui.custom.delegates.FragmentViewBindingObserver
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentViewBindingProperty<T : ViewBinding>(
    val fragment: Fragment,
    val viewBindingFactory: (View) -> T
) : ReadOnlyProperty<Fragment, T> {
    /**
     * While this is non-null, getValue returns it without checking the view lifecycle.
     */
    var binding: T? = null

    init {
        fragment.lifecycle.addObserver(FragmentViewBindingObserver(this))
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        binding?.let { return it }

        val lifecycle = fragment.viewLifecycleOwner.lifecycle
        // With nothing cached, a view lifecycle below INITIALIZED makes the read throw instead of
        // building a binding.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            throw IllegalStateException("Should not attempt to get bindings when Fragment views are destroyed.")
        }

        // The fragment's required view is passed to the factory, and the binding is cached before
        // it is returned.
        return viewBindingFactory(thisRef.requireView()).also { this.binding = it }
    }
}

/** The fragment's view binding, built by [viewBindingFactory] from its view. */
fun <T : ViewBinding> Fragment.viewBinding(viewBindingFactory: (View) -> T) =
    FragmentViewBindingProperty(this, viewBindingFactory)
