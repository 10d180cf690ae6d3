/*
 * Koin definition that builds an AnalyticsTracker from the scope's Gson and FeatureConfig plus a
 * FaceConfig passed as a parameter. Gson is wrapped in JsonLengthFunction inside a new
 * SessionTracker.
 */
package co.belrabex.hyperkyc

import com.google.gson.Gson
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

internal object ServiceDefinitionFactory : (Scope, ParametersHolder) -> AnalyticsTracker {
    override fun invoke(scope: Scope, params: ParametersHolder): AnalyticsTracker {
        val gson = scope.get<Gson>(null, null)
        // A missing FaceConfig parameter fails the definition with DefinitionParameterException
        // naming the type.
        val faceConfig = params.getOrNull<FaceConfig>() ?: throw DefinitionParameterException("No value found for type '${FaceConfig::class.getFullName()}'")
        return AnalyticsTracker(faceConfig, scope.get<FeatureConfig>(null, null), SessionTracker(JsonLengthFunction(gson)))
    }
}
