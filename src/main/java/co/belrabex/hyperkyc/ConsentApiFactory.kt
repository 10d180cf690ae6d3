/*
 * Koin definition that gets the RetrofitProvider from the resolving scope, builds Retrofit for the
 * consent service base URL and returns its ConsentApi implementation; parameters are unused.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.api.ConsentApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ConsentApiFactory : (Scope, ParametersHolder) -> ConsentApi {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ConsentApi {
        return scope.get<RetrofitProvider>()
            .createRetrofit("https://consent.service.example/")
            .create(ConsentApi::class.java)
    }
}
