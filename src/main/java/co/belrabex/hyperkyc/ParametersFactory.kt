/*
 * Builds Koin parameters from the owner's faceConfig, read afresh on every invoke.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class ParametersFactory(private val owner: FaceCaptureTimer) : Function0<ParametersHolder> {

    override fun invoke(): ParametersHolder {
        return parametersOf(owner.faceConfig)
    }
}
