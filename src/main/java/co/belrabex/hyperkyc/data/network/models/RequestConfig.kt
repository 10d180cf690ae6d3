package co.belrabex.hyperkyc.data.network.models

import androidx.annotation.Keep

/**
 * Per-call options carried on the OkHttp request as a tag: SessionInterceptor reads the cache
 * policy, timeout and default-header switch, RetryInterceptor the retry switch.
 */
@Keep
data class RequestConfig(
    val cacheMaxAgeSeconds: Int? = null,
    val timeoutSeconds: Long? = null,
    val forceRefresh: Boolean = false,
    val retryOnFailure: Boolean = false,
    val attachDefaultHeaders: Boolean = true
)
