/*
 * Koin definition that builds WebCoreVersionPatterns from the Application passed as a definition
 * parameter, ignoring the scope. If no Application is among the parameters, it throws
 * DefinitionParameterException naming the missing type, so requests must supply one.
 */
package co.belrabex.hyperkyc

import android.app.Application
import co.belrabex.hyperkyc.webCore.ui.WebCoreVersionPatterns
import kotlin.jvm.internal.Lambda
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object KoinWebCoreFactory : Lambda<WebCoreVersionPatterns>(
    2
), Function2<Scope, ParametersHolder, WebCoreVersionPatterns> {
    override operator fun invoke(scope: Scope, params: ParametersHolder): WebCoreVersionPatterns {
        return WebCoreVersionPatterns(
            params.getOrNull<Application>(Application::class) ?: throw DefinitionParameterException("No value found for type '${Application::class.getFullName()}'")
        )
    }
}
