/*
 * Produces a navigator for document-module state on each call by resolving it from Koin with the
 * stored qualifier and optional parameters.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.StringQualifier

internal class DocModuleStateFactory(
    private val component: KoinComponent,
    private val qualifier: StringQualifier,
    private val parameters: ParametersDefinition?,
) : () -> ModuleNavigator<DocModuleState> {

    /**
     * Scope components resolve from their own scope; others use the scope KoinAccess.rootScopeOf
     * gives for the component.
     */
    override fun invoke(): ModuleNavigator<DocModuleState> = if (component is KoinScopeComponent) {
        component.scope.get<ModuleNavigator<DocModuleState>>(qualifier, parameters)
    } else {
        KoinAccess.rootScopeOf(component)
            .get<ModuleNavigator<DocModuleState>>(qualifier, parameters)
    }
}
