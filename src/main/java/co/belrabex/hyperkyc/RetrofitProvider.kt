package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.AppContext.appCtx
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

class RetrofitProvider(
    private val session: FeatureConfig,
) {
    /**
     * One client is shared by every Retrofit instance this provider builds, whatever the base URL.
     */
    private var okHttp: OkHttpClient? = null

    /**
     * Returns a new [Retrofit] instance. The underlying [OkHttpClient] is lazily initialised (and
     * cached) on first call.
     */
    fun createRetrofit(baseUrl: String): Retrofit {
        val retrofitBuilder =
            Retrofit.Builder()
                // The system property "hyperkyc.baseUrl", when set, replaces every fixed base URL
                // (runs and tests point it at this machine).
                .baseUrl(System.getProperty("hyperkyc.baseUrl") ?: baseUrl)
        val okHttp =
            synchronized(this) {
                // Built once under the lock; later calls reuse it, so changing these settings
                // affects every caller.
                this.okHttp ?: run {
                    // 10 * 1024 * 1024 = 10,485,760 bytes of response cache.
                    val cache = Cache(File(appCtx.cacheDir, "hyperkyc_http"), 10L * 1024 * 1024)
                    val client =
                        OkHttpClient.Builder()
                            .cache(cache)
                            .retryOnConnectionFailure(false)
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .addInterceptor(SessionInterceptor(session))
                            .addInterceptor(RetryInterceptor())
                            // Innermost, so it sees the session headers and each retry is encrypted afresh.
                            .addInterceptor(CryptoInterceptor())
                            .build()
                    this.okHttp = client
                    client
                }
            }
        return retrofitBuilder
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
