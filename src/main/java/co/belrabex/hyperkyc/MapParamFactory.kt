/*
 * A Koin definition factory that wraps the Map passed as a parameter in ConfigValues. It throws
 * DefinitionParameterException naming the full Map class when no Map is supplied.
 */
package co.belrabex.hyperkyc

import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName

object MapParamFactory : Function2<Scope,ParametersHolder,ConfigValues> {
    override fun invoke(scope: Scope, holder: ParametersHolder): ConfigValues {
        return ConfigValues(holder.getOrNull(Map::class) ?: throw DefinitionParameterException("No value found for type '${Map::class.getFullName()}'"))
    }
}
