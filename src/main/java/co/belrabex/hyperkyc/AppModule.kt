/*
 * Declares the Koin singletons: a RetrofitProvider, a RemoteConfig, the API interfaces and the
 * repositories. Koin creates each one once, the first time it is requested. Each get() call
 * resolves a constructor argument by its type from the loaded definitions.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.models.RemoteConfig
import co.belrabex.hyperkyc.data.network.api.ConsentApi
import org.koin.dsl.module

val koinModule = module {

    single { RetrofitProvider(get()) }

    single(definition = KoinSingleDefinition)

    single { RemoteConfig() }

    // Each API interface comes from the one shared RetrofitProvider, on the base URL its factory names.
    single<PayloadPostApi>(definition = ServiceFactoryLambda)

    single<LogUploadApi>(definition = ApiServiceDefinition)

    single<SessionApi>(definition = StateApiDefinition)

    single<ConsentApi>(definition = ConsentApiFactory)

    single<MultipartUploadApi>(definition = HyperKycApiProvider)

    single<SingleFileUploadApi>(definition = ApiServiceDefinition2.instance)

    single(definition = ApiServiceFactory)

    // Both arguments are resolved by type, so their types need definitions that Koin can reach.
    single { ConfigRepository(get(), get()) }

    // STAGED: single { PreviewProcessor() }

    single(definition = ConsentApiFactoryLambda)

    single(definition = ServiceFactory.instance)

    single { CprRepository(get()) }

    single<AnalyticsTracker>(definition = ServiceDefinitionFactory)

    single { CaptureUploadRepository(get(), get()) }
}
