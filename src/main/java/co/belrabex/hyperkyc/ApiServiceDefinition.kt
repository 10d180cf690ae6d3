/*
 * Builds a LogUploadApi implementation from a Retrofit instance created for a fixed base URL.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Ignores the Koin parameters and resolves RetrofitProvider from the scope.
 */
internal val ApiServiceDefinition = { scope: Scope, _: ParametersHolder ->
    val retrofit = scope.get<RetrofitProvider>().createRetrofit("https://logs-api.example/prod/")
    retrofit.create(LogUploadApi::class.java)
}
