/*
 * A Koin definition factory that builds a ModuleNavigator<FaceModuleState> from the
 * FaceModuleState passed as a parameter, paired with FailedStateFactory. If no parameter of that
 * type is supplied, it throws DefinitionParameterException naming the full class.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object FaceModuleStateFactory : Function2<Scope,ParametersHolder,ModuleNavigator<FaceModuleState>> {
    override fun invoke(scope: Scope, holder: ParametersHolder): ModuleNavigator<FaceModuleState> {
        return ModuleNavigator<FaceModuleState>(holder.getOrNull(FaceModuleState::class) ?: throw DefinitionParameterException("No value found for type '${FaceModuleState::class.getFullName()}'"), FailedStateFactory)
    }
}
