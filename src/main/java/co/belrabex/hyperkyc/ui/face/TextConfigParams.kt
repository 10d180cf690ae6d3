/*
 * Wraps the view model's text configs as injection parameters, read again on each invocation
 * rather than captured once.
 */
package co.belrabex.hyperkyc.ui.face

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class TextConfigParams(private val viewModel: FaceCaptureViewModel) : () -> ParametersHolder {
    override fun invoke() = parametersOf(viewModel.captureState.textConfigs)
}
