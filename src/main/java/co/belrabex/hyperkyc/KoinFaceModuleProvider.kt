/*
 * Resolves the face module's ModuleNavigator from Koin on each call, under a string qualifier and
 * with the supplied parameters factory. A component that owns a scope resolves from that scope;
 * any other component falls back to the root scope obtained through KoinAccess.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier

internal class KoinFaceModuleProvider(
    private val component: KoinComponent,
    qualifier: StringQualifier,
    private val parameters: () -> ParametersHolder,
) : () -> ModuleNavigator<FaceModuleState> {
    private val qualifier: Qualifier = qualifier

    override fun invoke(): ModuleNavigator<FaceModuleState> =
        if (component is KoinScopeComponent) {
            component.scope.get(ModuleNavigator::class, qualifier, parameters)
        } else {
            KoinAccess.rootScopeOf(component).get(ModuleNavigator::class, qualifier, parameters)
        }
}
