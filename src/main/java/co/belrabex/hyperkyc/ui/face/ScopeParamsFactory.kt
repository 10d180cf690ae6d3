/*
 * Supplies the engine's current faceConfig as Koin parameters, reading it again on each call.
 */
package co.belrabex.hyperkyc.ui.face

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class ScopeParamsFactory(private val owner: FaceCameraEngine) : () -> ParametersHolder {
    override fun invoke() = parametersOf(owner.faceConfig)
}
