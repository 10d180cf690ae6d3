/*
 * Koin definition that resolves a RetrofitProvider from the scope and creates a SessionApi against
 * a fixed base URL. The parameters are ignored.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StateApiDefinition : (Scope, ParametersHolder) -> SessionApi {

    override fun invoke(scope: Scope, params: ParametersHolder): SessionApi {
        return scope.get<RetrofitProvider>(RetrofitProvider::class).createRetrofit("https://ind-state.api.example/")
            .create(SessionApi::class.java)
    }
}
