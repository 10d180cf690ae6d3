/*
 * Koin factory that builds the multipart upload API from the scoped Retrofit provider and ignores
 * passed parameters.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HyperKycApiProvider : (Scope, ParametersHolder) -> MultipartUploadApi {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MultipartUploadApi {
        return scope.get<RetrofitProvider>()
            .createRetrofit("https://placeholder.com/")
            .create(MultipartUploadApi::class.java)
    }
}
