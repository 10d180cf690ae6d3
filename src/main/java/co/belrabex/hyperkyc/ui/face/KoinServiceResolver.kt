package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.HyperKycState
import co.belrabex.hyperkyc.KoinAccess

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/** Resolves [HyperKycState] — from the component's scope if it is a scoped component, else the root scope. */
class KoinServiceResolver(
    private val koinComponent: KoinComponent
) : Function0<HyperKycState> {
    /**
     * A scoped component resolves from its own scope. Any other component resolves from the root
     * scope. No qualifier or parameters are passed, so only the unqualified HyperKycState
     * definition can match.
     */
    override fun invoke(): HyperKycState =
        if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get(HyperKycState::class, null, null)
        } else {
            KoinAccess.rootScopeOf(koinComponent).get(HyperKycState::class, null, null)
        }
}
