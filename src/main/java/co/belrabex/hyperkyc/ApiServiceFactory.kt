/*
 * Koin definition that builds the RemoteConfigService: it takes the RetrofitProvider from the
 * given scope, creates Retrofit for a fixed base URL and builds the service interface from it.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ApiServiceFactory : Function2<Scope, ParametersHolder, RemoteConfigService> { override fun invoke(scope: Scope, parameters: ParametersHolder): RemoteConfigService {
        return (scope as org.koin.core.scope.Scope).get<RetrofitProvider>()
            .createRetrofit("https://s3-ap-south-1.amazonaws.com/")
            .create(RemoteConfigService::class.java)
    } }
