/*
 * Koin definition that wraps a DocModuleState passed as a parameter into a ModuleNavigator that
 * uses DocFailedStateFactory.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

object DocStateFactory : (Scope, ParametersHolder) -> ModuleNavigator<*> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ModuleNavigator<*> {
        // The parameter is optional at lookup. A missing DocModuleState is turned into Koin's
        // DefinitionParameterException and not into a null result.
        val docModuleState: DocModuleState? = parameters.getOrNull()
        return if (docModuleState != null) {
            ModuleNavigator<DocModuleState>(
                docModuleState,
                DocFailedStateFactory
            )
        } else {
            throw DefinitionParameterException("No value found for type '${DocModuleState::class.getFullName()}'")
        }
    }
}
