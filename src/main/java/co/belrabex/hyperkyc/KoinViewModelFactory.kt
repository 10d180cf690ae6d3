/*
 * Supplies ViewModels from Koin. The requested modelClass is ignored: every call resolves
 * viewModelClass with the stored parameters and casts the result to the requested type.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.koin.core.Koin
import org.koin.core.parameter.ParametersDefinition

class KoinViewModelFactory<T : ViewModel>(
    private val koin: Koin,
    private val viewModelClass: Class<T>,
    private val parameters: ParametersDefinition?
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <V : ViewModel> create(modelClass: Class<V>): V {
        return koin.get(viewModelClass.kotlin, parameters = parameters) as V
    }
}
