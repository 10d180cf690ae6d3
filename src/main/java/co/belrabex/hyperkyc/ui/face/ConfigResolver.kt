package co.belrabex.hyperkyc.ui.face

import co.belrabex.hyperkyc.KoinAccess
import co.belrabex.hyperkyc.ui.config.ThemeStyler

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

/** Resolves [ThemeStyler] — from the component's scope if it is a scoped component, else the root scope. */
internal class ConfigResolver(
    private val koinComponent: KoinComponent
) : Function0<ThemeStyler> {
    /**
     * A scoped component resolves from its own scope. Any other component resolves from the root
     * scope. No qualifier or parameters are passed, so only the unqualified ThemeStyler definition
     * can match.
     */
    override fun invoke(): ThemeStyler =
        if (koinComponent is KoinScopeComponent) {
            koinComponent.scope.get(ThemeStyler::class, null, null)
        } else {
            KoinAccess.rootScopeOf(koinComponent).get(ThemeStyler::class, null, null)
        }
}
