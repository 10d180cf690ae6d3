/*
 * Wraps the view model's face config as injection parameters, read again on each invocation rather
 * than captured once.
 */
package co.belrabex.hyperkyc.ui.face

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class FaceConfigParams(private val viewModel: FaceCaptureViewModel) : () -> ParametersHolder {
    override fun invoke() = parametersOf(viewModel.captureState.faceConfig)
}
