package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.KoinAccess

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/** Resolves [FeatureConfig] — from the component's scope if it is a scoped component, else the root scope. */
class KoinServiceResolver(
    private val koinComponent: KoinComponent
) : Function0<FeatureConfig> {
    /**
     * A scoped component resolves from its own scope. Any other component resolves from the root
     * scope. No qualifier or parameters are passed, so only the unqualified FeatureConfig
     * definition can match.
     */
    override fun invoke(): FeatureConfig =
        if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get(FeatureConfig::class, null, null)
        } else {
            KoinAccess.rootScopeOf(koinComponent).get(FeatureConfig::class, null, null)
        }
}
