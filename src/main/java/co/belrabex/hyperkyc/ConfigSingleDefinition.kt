package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin `single` definition that creates a [ConfigRepository] from the [RemoteConfigService] and
 * [UIConfigHolder] in the Koin Scope.
 */
internal object ConfigSingleDefinition : Function2<Scope, ParametersHolder, ConfigRepository> {
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder,
    ): ConfigRepository {
        // Both dependencies are resolved by type with no qualifier or parameters, and `parameters` is
        // unused. A missing definition makes resolution fail.
        val remoteConfigService: RemoteConfigService = scope.get(RemoteConfigService::class, null, null)
        val uiConfigHolder: UIConfigHolder = scope.get(UIConfigHolder::class, null, null)
        return ConfigRepository(remoteConfigService, uiConfigHolder)
    }
}
