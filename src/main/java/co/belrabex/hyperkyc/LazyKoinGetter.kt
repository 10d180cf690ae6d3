/*
 * Deferred Koin lookup that, when invoked, resolves a ModuleNavigator for barcode module state
 * using the stored qualifier and optional parameter supplier.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier

class LazyKoinGetter(
    @JvmField val component: KoinComponent,
    qualifier: StringQualifier?,
    @JvmField val p: (() -> ParametersHolder)?,
) : Function0<ModuleNavigator<BarcodeModuleState>> {
    @JvmField
    val q: Qualifier? = qualifier

    override fun invoke(): ModuleNavigator<BarcodeModuleState> {
        // Scope components resolve from their own scope, while other components fall back to the
        // root scope through KoinAccess.
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            KoinAccess.rootScopeOf(component)
        }
        return scope.get(clazz = ModuleNavigator::class, qualifier = q, parameters = p)
    }
}
