/*
 * Registers three ModuleNavigator factories under named qualifiers. Each lookup builds a new
 * instance from the current scope and parameters.
 */
package co.belrabex.hyperkyc

import org.koin.core.qualifier.named
import org.koin.dsl.module

object NavigatorModule {
    val navigatorModule = module { // module begin
        factory<ModuleNavigator<*>>(named("FaceNavigator")) {
            FaceModuleStateFactory(this, it)
        }
        factory<ModuleNavigator<*>>(named("BarcodeNavigator")) {
            BarcodeStateFactory(this, it)
        }
        factory<ModuleNavigator<*>>(named("DocNavigator")){
            DocStateFactory(this, it)
        }
    } // module end
}
