/*
 * Resolves a CaptureUploadRepository from Koin on each invoke. It uses the component's own scope
 * if it is a KoinScopeComponent, and otherwise the root scope. Qualifier and parameters stay null,
 * so the lookup uses the unqualified definition.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class KoinServiceProvider(
    private val component: KoinComponent,
) : Function0<CaptureUploadRepository> {
    private val qualifier: Qualifier? = null
    private val parameters: (() -> ParametersHolder)? = null

    override fun invoke(): CaptureUploadRepository = if (component is KoinScopeComponent) {
        component.scope
    } else {
        KoinAccess.rootScopeOf(component)
    }.get(CaptureUploadRepository::class, qualifier, parameters)
}
