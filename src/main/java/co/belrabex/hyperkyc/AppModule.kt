package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.api.ConsentApi
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Each entry is a single, so Koin builds one shared instance on first request.
 */
val koinModule = module {

    single { RetrofitProvider(androidApplication()) }

    single { CryptoManager() }

    single { RemoteConfig() }

    // Each API interface comes from the one shared RetrofitProvider.
    single<PayloadPostApi> { get<RetrofitProvider>().create(PayloadPostApi::class.java) }

    single<LogUploadApi> { get<RetrofitProvider>().create(LogUploadApi::class.java) }

    single<SessionApi> { get<RetrofitProvider>().create(SessionApi::class.java) }

    single<ConsentApi> { get<RetrofitProvider>().create(ConsentApi::class.java) }

    single<MultipartUploadApi> { get<RetrofitProvider>().create(MultipartUploadApi::class.java) }

    single<SingleFileUploadApi> { get<RetrofitProvider>().create(SingleFileUploadApi::class.java) }

    single { ConfigRepository(get()) }

    single { PreviewProcessor() }

    single { ConsentRepository(get()) }

    single { RetryingLivenessRepository(get()) }

    single { CaptureUploadRepository(get()) }
}
