/*
 * Koin definition that returns a new default Gson instance each time it is invoked.
 */
package co.belrabex.hyperkyc

import com.google.gson.Gson
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object GsonSingleton : (Scope, ParametersHolder) -> Gson {
    override fun invoke(scope: Scope, params: ParametersHolder): Gson = Gson()
}
