/*
 * Supplies Koin definition parameters that hold the barcode view model's initial state, created
 * fresh on each call.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

internal class ParametersProvider(val viewModel: BarcodeViewModel) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        val initialState = BarcodeViewModel.createInitialState(viewModel)
        return parametersOf(initialState)
    }
}
