package co.belrabex.hyperkyc

import org.koin.core.qualifier.named
import org.koin.dsl.module

object NavigatorModule {
    /**
     * Callers must ask for these exact qualifier names; the injected parameters pass straight to
     * each state factory.
     */
    val navigatorModule = module { // module begin
        factory<ModuleNavigator>(named("FaceNavigator")) {
            FaceModuleStateFactory.create(it)
        }
        factory<ModuleNavigator>(named("BarcodeNavigator")) {
            BarcodeStateFactory.create(it)
        }
        factory<ModuleNavigator>(named("DocNavigator")){
            DocStateFactory.create(it)
        }
    } // module end
}
