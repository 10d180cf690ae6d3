/*
 * Koin factory for PayloadPostApi.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ServiceFactoryLambda : (Scope, ParametersHolder) -> PayloadPostApi {
  override fun invoke(
    scope: Scope,
    params: ParametersHolder,
  ): PayloadPostApi {
    // It takes the scope's RetrofitProvider, builds a Retrofit instance on a fixed base URL, and
    // asks it for a PayloadPostApi implementation.
    return scope
      .get<RetrofitProvider>()
      .createRetrofit("https://placeholder.com/")
      .create(PayloadPostApi::class.java)
  }
}
