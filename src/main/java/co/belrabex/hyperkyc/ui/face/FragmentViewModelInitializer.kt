/*
 * Builds a Koin-backed factory for FaceCaptureViewModel from the owning fragment's Koin instance
 * and lazily supplied parameters.
 */
package co.belrabex.hyperkyc.ui.face

import androidx.fragment.app.Fragment

import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinViewModelFactory

import org.koin.core.parameter.ParametersHolder

internal class FragmentViewModelInitializer(
    private val owner: Fragment,
    private val params: () -> ParametersHolder
) : Function0<KoinViewModelFactory<FaceCaptureViewModel>> {
    override fun invoke(): KoinViewModelFactory<FaceCaptureViewModel> {
        // The owning fragment must implement KoinComponentHolder, otherwise this cast throws
        // ClassCastException.
        val koinComponent: KoinComponentHolder = owner as KoinComponentHolder
        return KoinViewModelFactory(koinComponent.getKoin(), FaceCaptureViewModel::class.java, params)
    }
}
