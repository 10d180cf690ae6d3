/*
 * Sends an empty JSON body to the session API and hands back the outcome only when it is a client
 * error. checkCpr delegates to fetchCprResponse, which turns a thrown KycException into a
 * response, rethrows cancellation, logs any other failure and yields null. checkCpr then treats
 * null as a 500. Logging goes through logWithTag, whose tag comes from the TAG extension property.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal open class CprRepository(private val api: SessionApi) {

    open suspend fun checkCpr(headers: Map<String, String?>?): APIResponse? {
        // Null headers return null before any logging or request.
        headers ?: return null

        logWithTag(" - 2591dd26de71f705fb64a3c08d7dbb132e150c0faff67624d0b77b4986db9202 ", HyperLogger.Level.DEBUG)

        // A null fetch result becomes a 500 response, so it takes the null branch below like any
        // other non-4xx status.
        val response = fetchCprResponse(headers) ?: APIResponse(
            errorBody = """{"error":"CPR check failed"}""",
            statusCode = 500
        )

        // Only statuses 400 to 499 reach the caller: a 401 is returned, while a 200, a 503 or the
        // 500 built above all give null.
        return if (response.statusCode in 400..499) {
            logWithTag(" - e6e1db992f8bb38e8b4dcefc484a8c4cd34abfd63c88a30ae43613cf033e1bbe ", HyperLogger.Level.DEBUG)
            response
        } else {
            logWithTag(" - fd5202341fab147f9a847312c7715e63752bc1bf59057f8eb17e44150c4ee30e ", HyperLogger.Level.DEBUG)
            null
        }
    }

    open suspend fun fetchCprResponse(headers: Map<String, String?>): APIResponse? {
        return kotlin.runCatching {
            val body = "{}".toRequestBody("application/json".toMediaTypeOrNull())
            api.checkSession(headers.dropNullValues(), body).toApiResponse()
        }.onFailure {
            // Cancellation is rethrown before recovery so that a cancelled coroutine does not turn
            // into a null result.
            if (it is CancellationException) throw it
        }.recoverCatching {
            // A KycException is recovered as its own APIResponse. Any other failure stays failed,
            // is logged below, and getOrNull turns it into null.
            if (it is KycException) return@recoverCatching it.toApiResponse()
            throw it
        }.onFailure {
            val logger = HyperLogger.getInstance()
            LogUtil.logMessage(
                StringBuilder().append(TAG)
                    .append(" - 5d0c4ae48f9a6f5423a1141c4812ca7806dc97bbce0947bee909f29ab22f45dc "),
                it.localizedMessage?.let { message -> "\n$message" } ?: "",
                logger,
                HyperLogger.Level.ERROR
            )
            FeatureFlags.lazyFalse
            val packageName = currentPackageName()
            if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                // Tag and message are evaluated here but not used
                TAG
                it.localizedMessage?.let { message -> "\n$message" }
            }
        }.getOrNull()
    }

    private inline fun logWithTag(msg: String, level: HyperLogger.Level) {
        val logger = HyperLogger.getInstance()
        MessageLogUtil.logMessage(StringBuilder(), TAG, msg, logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = currentPackageName()
            if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                // Tag is evaluated here but not used
                TAG
            }
        }
    }

    // Package name of the host application, or an empty string if it can't be resolved
    private fun currentPackageName(): String? = kotlin.runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
            .invoke(null) as Application).packageName
    }.getOrDefault("")

    private inline val <reified T> T.TAG: String
        get() {
            val tag = classNameFormatter(this?.javaClass)
            // Below API level 26 the tag is cut to its first 23 characters, so a 30-character name
            // keeps only its first 23.
            return if (tag.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                tag.substring(0, 23)
            } else {
                tag
            }
        }

    private inline fun classNameFormatter(
        clazz: Class<*>?
    ): String {

        // The name is the simple class name of the first stack frame. If that is missing, the
        // canonical name of the receiver's class is used, and "N/A" if both are missing.
        val className = Throwable()
            .stackTrace
            .firstOrNull()
            ?.className
            ?.substringAfterLast('.')
            ?: clazz?.canonicalName
            ?: "N/A"

        val matcher = ClassNamePatterns.anonymousClass.matcher(className)
        // Every match of ClassNamePatterns.anonymousClass is removed from the name.
        return if (matcher.find()) matcher.replaceAll("") else className
    }
}
