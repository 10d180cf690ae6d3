/*
 * Registers the app's Koin definitions. Most are shared singletons, while ConfigValues and
 * LoggerManager are built anew for each request from injection parameters.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.config.UIConfigHolder
import com.google.gson.Gson
import org.koin.dsl.module

val appModule = module {
    single(definition = BatchAnalyticsTrackerDefinition)
    single { Gson() }
    single(definition = HyperKycStateDefinition)
    single { ThemeStyler() }
    single { RetryHandler(get()) }
    // STAGED: single { SessionStore() }
    // STAGED: single { VideoCache() }
    single { CounterStore() }
    // STAGED: single { HvConfigManager() }
    single { UIConfigHolder() }
    // getOrNull lets ConfigValues be created with no parameter; its null map then makes every
    // lookup return the default.
    factory { params -> ConfigValues(params.getOrNull()) }
    single { WarmWebViewHolder() }
    factory { params -> LoggerManager(params.get()) }
}
