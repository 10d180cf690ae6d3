/*
 * Talks to the consent backend in two steps. fetchConsentConfig reads the server's consent config
 * and stores its config part in cachedConsentConfig. submitConsent then builds a ConsentRequest
 * from that cached config, device facts from android.os.Build and one UTC timestamp, and posts it.
 * Calling fetch first is what lets the submission carry the server's scope, purpose, privacy
 * policy and tenure; without it, or after a fetch whose body lacked a result, hardcoded defaults
 * are sent. On non-2xx replies both methods return error codes that embed the HTTP status, and
 * each method logs through HyperLogger with a class-name tag.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.data.network.api.ConsentApi
import co.belrabex.hyperkyc.data.network.models.ApiOutcome
import co.belrabex.hyperkyc.data.network.models.ConsentConfigResponse
import co.belrabex.hyperkyc.data.network.models.ConsentRequest
import co.belrabex.hyperlogger.HyperLogger
import kotlin.coroutines.cancellation.CancellationException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Fetches the consent config and submits the user's decision; both methods rethrow cancellation,
 * catch every other Throwable and return failures as values instead of throwing.
 */
internal open class ConsentRepository(private val api: ConsentApi) {

    // Cached from config fetch — reused in submitConsent() builder
    private var cachedConsentConfig: ConsentConfigResponse.Config? = null

    /**
     * Returns ConsentConfigSuccess for any 2xx reply, whatever its body holds, and
     * ConsentConfigFailure otherwise.
     */
    open suspend fun fetchConsentConfig(): ApiOutcome {
        log(HyperLogger.Level.DEBUG, "898307cf6b6842481caf8ecdf56f6318cfac6afa24da59d3b8af9d911d5eabfe")
        return try {
            log(HyperLogger.Level.DEBUG, "09f960d99802c554b063653a4608c477b28b37c6ca9febc7a6ad639a83c58cd7")
            // A non-2xx reply comes back as a response rather than an exception, so it is handled
            // by the else branch below.
            val response = api.getConsentConfig()
            if (response.isSuccessful) {
                val body = response.body()
                log(
                    HyperLogger.Level.DEBUG,
                    "1e5c953f4abde5c87858a968b36127c1730909ad90a514298c1746d9eeb2343c${body?.status}2d4a68fdc85091cb03960576e760ca6d3a59cb582b3848f0eb3e28cfe8d0ae2a${body?.statusCode}"
                )
                // Defaults to false whenever the body, its result or the flag itself is null.
                val isEnabled = body?.result?.isEnabled ?: false
                // Overwritten on every successful reply, even with null when the body or result is
                // missing, so a later submit falls back to defaults; a failed fetch leaves the
                // previous value in place.
                cachedConsentConfig = body?.result?.consentConfig
                ApiOutcome.ConsentConfigSuccess(isEnabled = isEnabled, config = cachedConsentConfig)
            } else {
                // string() consumes the error body stream, so it is read once here and reused for
                // both the log and the outcome; an I/O failure while reading lands in the
                // Throwable catch.
                val errorBody = response.errorBody()?.string()
                log(
                    HyperLogger.Level.ERROR,
                    "9e0b0b1a88afd2fae53c31fd411a7595b5555179396fe69b14c35070c056fc09${response.code()}934eeaed8a117edae7f6530b6ff22303798a6d8ed62e05a9f648c5859de928dc${response.message()}9b99b8278be53296ffb4ac51ce08e2f9470b69414f2d883909511f8fa286de46$errorBody"
                )
                // Example: a 404 gives errorCode CONSENT_CONFIG_API_ERROR_404; the message prefers
                // the raw error body, then the HTTP reason phrase, then the fixed text.
                ApiOutcome.ConsentConfigFailure(
                    errorCode = "CONSENT_CONFIG_API_ERROR_${response.code()}",
                    errorMessage = errorBody ?: response.message() ?: "Unknown error"
                )
            }
        } catch (e: CancellationException) {
            // This clause must stay before the Throwable one, since CancellationException is a
            // Throwable and would otherwise be turned into a failure outcome, breaking coroutine
            // cancellation.
            throw e
        } catch (e: Throwable) {
            log(
                HyperLogger.Level.ERROR,
                "93582b953f189a9ecb292c8d7eab1ebd8656b80e1a8f69053a739853aad3da0a",
                e
            )
            // Anything else thrown by the call or by reading the body gets this code, whatever the
            // cause.
            ApiOutcome.ConsentConfigFailure(
                errorCode = "CONSENT_CONFIG_NETWORK_ERROR",
                errorMessage = e.message ?: "Network error occurred"
            )
        }
    }

    /**
     * accepted=true sends actionType "accept" with an Accept-button description; false sends
     * "deny" with a Deny-button description.
     */
    open suspend fun submitConsent(accepted: Boolean): ConsentResult {
        log(HyperLogger.Level.DEBUG, "43e682e7c7aa76870156189d9bbdba8f1ebb1932fa71119c026c3be284a13fad$accepted")
        return try {
            val consentResult = if (accepted) "accept" else "deny"
            // One timestamp feeds the consent timestamp, the action timestamp and the fallback
            // tenure start, so all three are identical.
            val now = currentUtcTimestamp()

            // osVersion is the numeric API level as text, for example "33", not the release name.
            val deviceDetails = ConsentRequest.DeviceDetails(
                os = "android",
                osVersion = android.os.Build.VERSION.SDK_INT.toString(),
                deviceType = "mobile",
                device = android.os.Build.MODEL,
                deviceMake = android.os.Build.MANUFACTURER
            )
            val sdkVersion = ConsentRequest.SDKVersion(version = "3.4.0")

            // Use consent config from API if available, otherwise fall back to defaults
            val scope = cachedConsentConfig?.scope ?: listOf("biometric_data_collection", "face_verification")
            // Each field falls back on its own: a cached config with a scope but no purpose sends
            // the server scope together with the default purpose list.
            val purpose = cachedConsentConfig?.purpose ?: listOf("identity_verification", "liveness_detection")
            val privacyPolicy = cachedConsentConfig?.privacyPolicy ?: ""
            // Tenure comes from the config only when its startTime is non-null; for example,
            // startTime S with no endTime gives Tenure(S, ""), while no cached config gives
            // Tenure(now, "").
            val tenure = if (cachedConsentConfig?.tenure?.startTime != null) {
                ConsentRequest.Tenure(
                    startTime = cachedConsentConfig?.tenure?.startTime!!,
                    endTime = cachedConsentConfig?.tenure?.endTime ?: ""
                )
            } else {
                ConsentRequest.Tenure(startTime = now, endTime = "")
            }

            val consent = ConsentRequest.Consent(
                timestamp = now,
                deviceDetails = deviceDetails,
                scope = scope,
                purpose = purpose,
                tenure = tenure,
                sdkVersion = sdkVersion,
                privacyPolicy = privacyPolicy,
                userAction = ConsentRequest.UserAction(
                    actionType = consentResult,
                    actionTimestamp = now,
                    actionMethods = listOf(
                        ConsentRequest.ActionMethod(
                            methodType = "button-click",
                            description = if (accepted) "User clicked \"Accept\" button on consent screen"
                                      else "User clicked \"Deny\" button on consent screen"
                        )
                    )
                )
            )

            val request = ConsentRequest(consent = consent)

            log(HyperLogger.Level.DEBUG, "573c6db9c00741519ca91bf0be0990a064464062a7e67f3deabcd0e777cde69b")

            val response = api.saveConsent(request)
            // Success is decided by HTTP status alone, not by the body's status fields.
            if (response.isSuccessful) {
                // A 2xx reply whose body or result is null still yields Success, with a null
                // consentId and a null consentToken.
                val consentResponse = response.body()?.result
                log(
                    HyperLogger.Level.DEBUG,
                    "09f49bb103badf98148d380ef0f43378f84dd5eb2247bdd7aee93a161c65e7c0${response.body()?.status}2d4a68fdc85091cb03960576e760ca6d3a59cb582b3848f0eb3e28cfe8d0ae2a${response.body()?.statusCode}"
                )

                ConsentResult.Success(
                    consentId = consentResponse?.consentId,
                    consentToken = consentResponse?.consentToken
                )
            } else {
                val errorBody = response.errorBody()?.string()
                log(
                    HyperLogger.Level.ERROR,
                    "53adaacffc794a273075385132f93c8e5e2abe7ca3e4dedfc7ea4447c3991f70${response.code()}934eeaed8a117edae7f6530b6ff22303798a6d8ed62e05a9f648c5859de928dc${response.message()}9b99b8278be53296ffb4ac51ce08e2f9470b69414f2d883909511f8fa286de46$errorBody"
                )
                // Example: a 500 reply gives CONSENT_API_ERROR_500, with the same message fallback
                // order as the config fetch.
                ConsentResult.Error(
                    errorCode = "CONSENT_API_ERROR_${response.code()}",
                    errorMessage = errorBody ?: response.message() ?: "Unknown error"
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log(
                HyperLogger.Level.ERROR,
                "d9f9437da3286370797cbe4da6246ee2b18282c4ccda503f6a81195889927927",
                e
            )
            // Also covers failures while building the request, not just the network call, since
            // the whole body sits inside the try.
            ConsentResult.Error(
                errorCode = "CONSENT_NETWORK_ERROR",
                errorMessage = e.message ?: "Network error occurred"
            )
        }
    }

    private fun currentUtcTimestamp(): String {
        // A new formatter is created on each call so that no SimpleDateFormat, which is not
        // thread-safe, is shared; Locale.US keeps the digits ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The pattern writes Z as a literal, so the zone must be UTC for that suffix to be true;
        // without this line, local device time would be printed with a Z.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun log(level: HyperLogger.Level, message: String, throwable: Throwable? = null) {
        // The throwable's localized message, when present, is appended on a new line after the
        // text; with no throwable, a trailing space remains.
        HyperLogger.getInstance().log(
            level,
            "${logTag()} - $message ${throwable?.localizedMessage?.let { "\n$it" } ?: ""}"
        )
        // Error entries skip the suppression check
        if (!FeatureFlags.lazyFalse || level == HyperLogger.Level.ERROR) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag for local output
                logTag()
            }
        }
    }

    // Simple class name of the caller, stripped of anonymous-class suffixes and
    // cut to 23 characters on API levels below 26
    private fun logTag(): String {
        // The first stack frame is logTag's own, so the tag is this class's simple name,
        // ConsentRepository; canonicalName and "N/A" are reached only when the trace is empty.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            // replaceAll removes every match in the tag, not only the one that find located.
            tag = matcher.replaceAll("")
        }
        // Example: a 30-character name is cut to its first 23 characters on API 25, while
        // ConsentRepository has 17 characters and passes unchanged.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

}
