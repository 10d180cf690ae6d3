package co.belrabex.hyperkyc.ui.doc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf

/**
 * Helper class for parametersOf factory
 */
internal class DocParametersProvider(private val viewModel: DocVM) : () -> ParametersHolder {
    override fun invoke(): ParametersHolder {
        // Builds the initial state on each call.
        return parametersOf(viewModel.initialState())
    }
}
