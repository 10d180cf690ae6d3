/*
 * Creates, on first access to this object, a private Koin container with the app context and four
 * modules, not registered as the global Koin.
 */
package co.belrabex.hyperkyc

import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication

object KoinInstance {
    val koin: Koin = koinApplication {
        androidContext(AppContext.appCtx)
        modules(
            appModule,
            koinModule,
            HyperKycDiModule.hyperKycModule,
            NavigatorModule.navigatorModule
        )
    }.koin
}
