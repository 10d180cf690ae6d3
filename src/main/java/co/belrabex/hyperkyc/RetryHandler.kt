/*
 * Decides whether a failed API call for a step should be retried by parsing the response into a
 * ResultState and mapping each state to a RetryResult. Only the Retry state consults the
 * CounterStore, whose recordAttempt answer sets shouldRetry and picks either the parsed message
 * and reason code or fixed fallbacks. Each branch writes a debug line tagged with the calling
 * class. A map extension also copies in the stored transaction id on request.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperlogger.HyperLogger

open class RetryHandler(
    val dataStore: CounterStore
) {

    /**
     * Returned to the caller; action keeps the parsed action even when no retry is allowed, while
     * message and reasonCode are non-null only through the Retry branch.
     */
    data class RetryResult(
        val shouldRetry: Boolean,
        val action: String?,
        val message: String?,
        val reasonCode: String?
    )

    open suspend fun evaluateRetry(
        response: APIResponse,
        step: String,
        stepTag: String,
        responseParser: ActionResponseParser
    ): RetryResult {
        /**
         * The body is preferred and the error body is parsed only when the body is null, so a
         * response with both is judged by its body.
         */
        val sessionResults = responseParser.parse(
            response.responseBody
                ?: response.errorBody
        )
        return when (sessionResults) {
            is ResultState.Retry -> {
                logDebug(
                    "ff34e59e457c127a4bf735fcda904c8a22f4735cf995b302c2b7ddcd151b9938${step}" +
                        "ed674c546b0661b2aaf596fbb7303532e00d9ea13aa71c8a220022e36e8a3558${stepTag}" +
                        "3d65c240bbb6de004481a40e67727473a9b3ef616ca8dae228ca6b0b33a4b26a${sessionResults.action}"
                )
                // Records the attempt for this step and tag pair; the store's boolean answer alone
                // decides shouldRetry.
                val shouldRetry = dataStore.recordAttempt(step, stepTag)

                logDebug("33b5e50bcd6a01c1aab7bc997ab1f517edd0f64ef0dfc2dd3751b51256c932e4${shouldRetry}")

                // When the store refuses, action still passes through but message and reasonCode
                // become "Session not initialized" and "NO_TRANSACTION_ID".
                RetryResult(
                    shouldRetry = shouldRetry,
                    action = sessionResults.action,
                    message = if (shouldRetry) sessionResults.message else "Session not initialized",
                    reasonCode = if (shouldRetry) sessionResults.reasonCode else "NO_TRANSACTION_ID"
                )
            }

            is ResultState.Final -> {
                logDebug(
                    "c59673b9e47a9521b9650974ede0330d056d843fc5ab2c6115a5d583176f5420${step}" +
                        "ed674c546b0661b2aaf596fbb7303532e00d9ea13aa71c8a220022e36e8a3558${stepTag}" +
                        "3d65c240bbb6de004481a40e67727473a9b3ef616ca8dae228ca6b0b33a4b26a${sessionResults.action}"
                )
                RetryResult(
                    shouldRetry = false,
                    action = sessionResults.action,
                    message = null,
                    reasonCode = null
                )
            }

            is ResultState.Empty -> {
                logDebug(
                    "950df1c7dcbab5beeff957534cfa231d6c13ea9dfec7e042154ec6b83d82bede${step}" +
                        "ed674c546b0661b2aaf596fbb7303532e00d9ea13aa71c8a220022e36e8a3558${stepTag}"
                )
                RetryResult(
                    shouldRetry = false,
                    action = null,
                    message = null,
                    reasonCode = null
                )
            }
        }
    }

    // Sends a debug line to HyperLogger, tagged with the calling class
    private fun logDebug(message: String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = callerTag()
        // Tags over 23 characters are cut only below API 26, where Android limits tag length; a
        // 30-character class name keeps its first 23 characters there and stays whole on newer
        // versions.
        val shortTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
        MessageLogUtil.logMessage(builder.append(shortTag).append(" - "), message ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Local log tag; it is computed but not written anywhere
                val localTag = callerTag()
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) localTag.substring(0, 23) else localTag
            }
        }
    }

    // Simple name of the calling class, falling back to this class's name
    private fun callerTag(): String {
        // A frame class name like a.b.Foo is reduced to Foo; with no frame the canonical name of
        // this class is used, and "N/A" if that is null too.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        // Every match of the anonymous-class pattern is removed from the tag before it is
        // returned.
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        return tag
    }

    /**
     * Returns the receiver itself when addIfMissing is false or no id is stored; otherwise returns
     * a mutable copy that gets the id only where the key is absent or null, so an existing value
     * is never replaced.
     */
    open suspend fun <V> Map<String, V>.withTransactionId(addIfMissing: Boolean): Map<String, V> {
        if (!addIfMissing) return this
        val transactionId = dataStore.getTransactionId()
        if (transactionId != null) {
            val mutableMap = this.toMutableMap()
            if (mutableMap["transactionId"] == null) {
                // Because of erasure, the cast to V is not checked here, so the id is stored
                // whatever V is.
                @Suppress("UNCHECKED_CAST")
                mutableMap["transactionId"] = transactionId as V
            }
            return mutableMap
        }
        return this
    }
}
