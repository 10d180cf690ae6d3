/*
 * Koin factory that builds a ConsentRepository around the ConsentApi resolved from the given
 * scope, with no qualifier; the ParametersHolder is ignored.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.api.ConsentApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ConsentApiFactoryLambda : (Scope, ParametersHolder) -> ConsentRepository {
    override fun invoke(con: Scope, ps: ParametersHolder): ConsentRepository {
        return ConsentRepository(con.get<ConsentApi>(ConsentApi::class, null, null))
    }
}
