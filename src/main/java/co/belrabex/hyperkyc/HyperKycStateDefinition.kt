package co.belrabex.hyperkyc

import com.google.gson.Gson
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HyperKycStateDefinition : (Scope, ParametersHolder) -> HyperKycState {
    override fun invoke(scope: Scope, params: ParametersHolder): HyperKycState {
        // Resolves Gson from the given Koin scope; the parameters are ignored.
        return HyperKycState(scope.get(Gson::class, null, null))
    }
}
