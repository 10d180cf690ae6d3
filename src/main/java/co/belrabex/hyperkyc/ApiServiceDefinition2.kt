/*
 * Builds the SingleFileUploadApi for Koin: it takes RetrofitProvider from the scope, uses a fixed
 * base URL, and exposes one shared definition object.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ApiServiceDefinition2 : Function2<Scope, ParametersHolder, SingleFileUploadApi> {
	override fun invoke(scope: Scope, params: ParametersHolder) = scope.get<RetrofitProvider>()
		.createRetrofit("https://placeholder.com/")
		.create(SingleFileUploadApi::class.java)

	companion object {
		val instance = ApiServiceDefinition2()
	}
}
