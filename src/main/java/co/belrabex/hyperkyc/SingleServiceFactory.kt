package co.belrabex.hyperkyc

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin single definition that wraps the registered WrappedService
internal val serviceWrapperDefinition: Scope.(ParametersHolder) -> ServiceWrapper = {
    ServiceWrapper(get())
}
