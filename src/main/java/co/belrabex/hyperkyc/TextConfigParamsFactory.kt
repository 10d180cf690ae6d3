package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/**
 * Koin factory function for generating a [ParametersHolder] containing the owner's text configs
 */
internal class TextConfigParamsFactory(private val owner: BarcodeViewModel) :
    Function0<ParametersHolder> {
    override fun invoke(): ParametersHolder {
        // Reads textConfigs on every invocation, so each resolution gets the current value.
        return parametersOf(owner.barcodeCapture.textConfigs)
    }
}
