/*
 * Rewrites every outgoing OkHttp request before it is sent. Non-GET requests get auth headers, a
 * default content type and a transactionId from the session config. The optional RequestConfig tag
 * on the request decides the rest: device and SDK headers, cache control and per-call timeouts. A
 * request with no tag gets only the non-GET headers, keeps its own cache settings and uses the
 * client's default timeouts. All edits go onto one builder, which is built once and passed down
 * the chain.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.data.network.models.RequestConfig
import co.belrabex.hyperlogger.HyperLogger
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

class SessionInterceptor(
    private val session: FeatureConfig
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val requestConfig = request.tag(RequestConfig::class.java)
        val requestBuilder = request.newBuilder()

        // A non-blank accessToken alone is sent as Authorization, and appId and appKey are then
        // skipped. The fallback runs only when the token is null or blank. It then adds appId and
        // appKey independently, each only if it is non-blank.
        if (request.method != "GET" && session.hasHyperKycConfig)
            with(session) {
                hyperKycConfig.let {
                    // use app keys if auth token is not provided
                    it.accessToken
                        ?.takeIf { it.isNotBlank() }
                        ?.let { authToken ->
                            requestBuilder.header("Authorization", authToken)
                        }
                        ?: run {
                            it.appId
                                ?.takeIf { it.isNotBlank() }
                                ?.let { appId ->
                                    requestBuilder.header("appId", appId)
                                }
                            it.appKey
                                ?.takeIf { it.isNotBlank() }
                                ?.let { appKey ->
                                    requestBuilder.header("appKey", appKey)
                                }
                        }
                }

                // set content type only if it's not set elsewhere
                if (request.header("Content-Type") == null) {
                    requestBuilder.header("Content-Type", "application/json")
                }
            }

        // This step does not depend on hasHyperKycConfig. Any exception while reading the config
        // or setting the header is caught and logged, and the request still goes on without a
        // transactionId.
        if (request.method != "GET" && request.header("transactionId") == null) {
            runCatching {
                    val transactionId = session.hyperKycConfig.transactionId

                    requestBuilder.header("transactionId", transactionId)
                    log(
                        HyperLogger.Level.DEBUG,
                        "20824be01a182f2f0fba8cafd2efbe7279eef4e70a23a35a25ca964cb0bd7570$transactionId "
                    )

                    if (!FeatureFlags.lazyFalse) checkLoggerSetup()
                }.getOrElse {
                    log(HyperLogger.Level.DEBUG, "09bb12855acdafc74ee3f742951540130f0cbea31c1a84b7133dc99720244394 ")
                    if (!FeatureFlags.lazyFalse) checkLoggerSetup()
                }
        }

        if (requestConfig != null && requestConfig.attachDefaultHeaders) {
            runCatching {
                val staticHeaders = mapOf(
                    "sdk-version" to "3.4.0",
                    "os" to "android",
                    "device" to Build.MODEL,
                    "device-brand" to Build.BRAND,
                    "device-manufacturer" to Build.MANUFACTURER,
                ).dropNullValues()

                staticHeaders.forEach {
                    requestBuilder.header(it.key, it.value)
                }

                // Takes the first supported ABI. It falls back to the older CPU_ABI field when the
                // array is null or empty.
                val arch = Build.SUPPORTED_ABIS?.firstOrNull() ?: Build.CPU_ABI
                val androidOSVersion = Build.VERSION.SDK_INT.toString()

                val headers = mapOf(
                    "abi-arch" to arch,
                    "os-version" to androidOSVersion,
                    "analytics-session-id" to session.uuid
                ).dropNullValues()

                headers.forEach {
                    requestBuilder.header(it.key, it.value)
                }
            }.onFailure {
                // The builder is changed in place, so any headers set before the failure stay on
                // the request. The exception's message, if any, is added on a new line.
                log(
                    HyperLogger.Level.ERROR,
                    "1726a76a5e846495a3bec45468ca03cab88492a630db5a18622f94b4f978f884 " +
                        (it.localizedMessage?.let { message -> "\n$message" } ?: "")
                )
                // the flag is read here but does not guard the check on this path
                FeatureFlags.lazyFalse
                checkLoggerSetup()
            }
        }

        // forceRefresh takes priority. For example, forceRefresh true with cacheMaxAgeSeconds 60
        // yields only FORCE_NETWORK. With neither set, the request's own cache headers are left
        // untouched.
        if (requestConfig?.forceRefresh == true) {
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK)
        } else {
            requestConfig?.cacheMaxAgeSeconds?.let {
                requestBuilder.cacheControl(
                    CacheControl.Builder()
                        .maxAge(it, TimeUnit.SECONDS)
                        .build(),
                )
            }
        }

        val freshRequest = requestBuilder.build()

        var chainClone = chain
        // The with*Timeout calls return a new chain rather than changing this one, which is why
        // chainClone is reassigned. A timeoutSeconds of 30 sets connect, read and write to 30
        // seconds each for this call only.
        requestConfig?.timeoutSeconds?.let { timeout ->
            chainClone = chainClone
                .withConnectTimeout(timeout.toInt(), TimeUnit.SECONDS)
                .withReadTimeout(timeout.toInt(), TimeUnit.SECONDS)
                .withWriteTimeout(timeout.toInt(), TimeUnit.SECONDS)
        }
        return chainClone.proceed(freshRequest)
    }

    private fun log(level: HyperLogger.Level, message: String) {
        HyperLogger.getInstance().log(level, "${logTag()} - $message")
    }

    // tag is the calling class name, without anonymous class suffixes, limited to 23 chars before API 26
    private fun logTag(): String {
        // Because the top frame is this method, the tag resolves to SessionInterceptor.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: SessionInterceptor::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    private fun checkLoggerSetup() {
        val packageName = runCatching {
            Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null).let { it as Application }.packageName
        }.getOrDefault("")

        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
        }
    }
}
