package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object KoinSingletonFactory : Function2<Scope, ParametersHolder, RetrofitProvider> {

    /**
     * Builds a RetrofitProvider from the one dependency the Koin scope resolves by type.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): RetrofitProvider =
        RetrofitProvider(scope.get())
}
