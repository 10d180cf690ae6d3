/*
 * Returns a ConfigValues object from Koin each time it is called. A KoinScopeComponent is looked
 * up in its own scope, and any other component in the root scope that KoinAccess gives for it.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class KoinDocScannerProvider(
    val component: KoinComponent,
    val parameters: (() -> ParametersHolder)?
) : () -> ConfigValues {
    /**
     * This is never assigned, so the lookup always uses the unqualified ConfigValues definition.
     */
    val qualifier: Qualifier? = null

    /**
     * The parameters supplier from the constructor goes to Koin unchanged, so it can be null.
     */
    override fun invoke(): ConfigValues {
        return when (component) {
            is KoinScopeComponent -> component.scope.get(
                clazz = ConfigValues::class,
                qualifier = qualifier,
                parameters = parameters
            )
            else -> KoinAccess.rootScopeOf(component).get(
                clazz = ConfigValues::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
