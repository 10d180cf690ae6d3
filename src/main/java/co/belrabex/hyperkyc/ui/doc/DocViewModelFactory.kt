/*
 * Builds a new KoinViewModelFactory for DocVM on each call, using the fragment's Koin instance and
 * passing the parameters supplier through.
 */
package co.belrabex.hyperkyc.ui.doc

import androidx.fragment.app.Fragment

import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinViewModelFactory

import org.koin.core.parameter.ParametersHolder

internal class DocViewModelFactory(
    private val fragment: Fragment,
    private val parameters: (() -> ParametersHolder)
) : (() -> KoinViewModelFactory<DocVM>) {
    /**
     * The fragment must implement KoinComponentHolder, or this cast throws ClassCastException.
     */
    override fun invoke(): KoinViewModelFactory<DocVM> =
        KoinViewModelFactory(
            (fragment as KoinComponentHolder).getKoin(),
            DocVM::class.java,
            parameters
        )
}
