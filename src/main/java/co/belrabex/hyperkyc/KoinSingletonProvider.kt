/*
 * Acts as a function that resolves RemoteConfig from Koin. It goes through the component's own
 * scope when the component is a KoinScopeComponent, and otherwise through the root scope that
 * KoinAccess gives for it. Each call does a fresh lookup.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.models.RemoteConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinSingletonProvider(
    private val component: KoinComponent,
) : () -> RemoteConfig {
    /**
     * Always null, so the unqualified RemoteConfig binding is resolved with no parameters.
     */
    private val qualifier: Qualifier? = null
    private val defaultParams: (() -> ParametersHolder)? = null

    override fun invoke(): RemoteConfig {
        val clazz = RemoteConfig::class
        // The is check smart-casts the constructor property so that its scope can be read.
        return if (component is KoinScopeComponent) {
            component.scope.get(clazz, qualifier, defaultParams)
        } else {
            KoinAccess.rootScopeOf(component).get(clazz, qualifier, defaultParams)
        }
    }
}
