/*
 * Koin factory that builds a RetryingLivenessRepository from the scope's MultipartUploadApi and
 * CprRepository; the parameters holder is ignored.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ServiceFactory : Function2<Scope, ParametersHolder, RetryingLivenessRepository> {
    companion object {
        /**
         * Holds no state, so one shared instance can serve every resolution.
         */
        val instance = ServiceFactory()
    }

    override fun invoke(scope: Scope, holder: ParametersHolder): RetryingLivenessRepository = RetryingLivenessRepository(
        scope.get(MultipartUploadApi::class, null, null),
        scope.get(CprRepository::class, null, null)
    )
}
