package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.data.network.models.RequestConfig
import co.belrabex.hyperlogger.HyperLogger
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Narrow retry interceptor.
 *
 * A GET, or a request whose RequestConfig sets retryOnFailure, that fails with a
 * transient IOException is retried once. Every other request passes through untouched.
 */
internal class RetryInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Only GETs and requests tagged retryOnFailure are retried; others pass through untouched.
        if (request.method != "GET" && request.tag(RequestConfig::class.java)?.retryOnFailure != true) return chain.proceed(request)

        // An IOException is retried once; any HTTP response, whatever its
        // code, is returned as is.
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            // A cancelled call is never retried; the original exception propagates.
            if (chain.call().isCanceled()) throw e

            // No retry on timeouts/interruptions, TLS handshake or peer
            // verification failures, unknown hosts or refused connections.
            if (e is InterruptedIOException || e is SSLHandshakeException ||
                e is SSLPeerUnverifiedException || e is UnknownHostException ||
                e is ConnectException
            ) {
                // These are rethrown on the first failure, with no second attempt.
                throw e
            }

            // Logged only for failures that are about to be retried.
            logDebug(
                "c617f22fd5b60621ee9c13553455d605df75e0408c57cfd4e02217403360a869${e::class.java.simpleName}" +
                        "45822f54a0d0e030f75698c9252f1345982e743c9466806048f542467b3ca4f9${e.message}")
            // Second and final attempt; whatever response it returns, error codes included, goes
            // back to the caller.
            try {
                chain.proceed(request)
            } catch (retryFailure: IOException) {
                // When the retry also fails, its exception is thrown with the first failure
                // attached as suppressed, so both remain visible.
                retryFailure.addSuppressed(e)
                throw retryFailure
            }
        }
        return response
    }

    /** Writes a debug line to [HyperLogger], tagged with the calling class. */
    private fun logDebug(message: String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder.append(callerTag()).append(" - "), message ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag is computed here but not used further.
                callerTag()
            }
        }
    }

    /** Simple name of the calling class, cleaned up and shortened to 23 chars below API 26. */
    private fun callerTag(): String {
        // Falls back to this class's name, then "N/A", when no caller frame is found.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) tag = matcher.replaceAll("")
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag = tag.substring(0, 23)
        return tag
    }
}
