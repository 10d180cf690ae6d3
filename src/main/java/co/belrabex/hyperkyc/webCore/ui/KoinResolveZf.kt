/*
 * Wraps a KoinComponent as a () -> LogUploadApi that performs a new Koin lookup for LogUploadApi
 * on each call, with no qualifier and no parameters.
 */
package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.KoinAccess
import co.belrabex.hyperkyc.LogUploadApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinResolveZf(
    private val component: KoinComponent
): () -> LogUploadApi {
    private val qualifier: Qualifier? = null
    private val function: (() -> ParametersHolder)? = null
    override fun invoke(): LogUploadApi {
        // A KoinScopeComponent resolves from its own scope, which can hold scope-bound
        // definitions; other components use KoinAccess.rootScopeOf.
        return if (component is KoinScopeComponent) {
            component.scope.get(
                LogUploadApi::class, qualifier, function
            )
        } else {
            KoinAccess.rootScopeOf(component).get(LogUploadApi::class, qualifier, function)
        }
    }
}
