package co.belrabex.hyperkyc.ui.face

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/**
 * Supplies the Koin parameters built from the owning view model.
 */
internal class SessionParametersProvider(
    private val owner: FaceCaptureViewModel
) : Function0<ParametersHolder> {
    /**
     * The initial state is computed on every invocation, so each resolution gets its current
     * value.
     */
    override fun invoke(): ParametersHolder =
        parametersOf(FaceCaptureViewModel.computeInitialState(owner))
}
