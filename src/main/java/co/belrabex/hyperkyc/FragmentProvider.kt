/*
 * Wraps a fragment as a function value that returns that same fragment on every call.
 */
package co.belrabex.hyperkyc

import androidx.fragment.app.Fragment

internal class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke() = fragment
}
