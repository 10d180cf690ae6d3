/*
 * Handles a consent-config outcome, which must be an ApiOutcome.ConsentConfigSuccess. If consent
 * is enabled and a config is present, it caches the privacy policy URL, publishes
 * ConsentUIState.Content and sends a "Consent Screen Shown" analytics event. Otherwise it writes a
 * DEBUG log line under a tag taken from the stack trace and navigates to RequestPermission. The
 * nonce for that step is the current permissionRequestCount, which the post-increment then raises,
 * so each request gets a new value.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.data.network.models.ApiOutcome
import co.belrabex.hyperkyc.ui.face.models.ConsentUIState
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Handles the consent config outcome: shows the consent screen on success,
 * otherwise moves on to the permission request.
 */
internal class FaceConsentOutcomeHandler(
    private val viewModel: FaceCaptureViewModel,
    private val outcome: ApiOutcome,
) {
    fun handle(scope: CoroutineScope){
        // ConfigFetchErrorHandler reads this count as retryCount, so an error shown after this
        // outcome reports 0 until something raises the count again.
        viewModel.attemptCount = 0
        // The cast requires a ConsentConfigSuccess, and any other ApiOutcome throws
        // ClassCastException here. The else branch therefore covers only a disabled consent or a
        // null config.
        if ((outcome as ApiOutcome.ConsentConfigSuccess).isEnabled && outcome.config != null) {
            // Cache the privacy policy URL.
            viewModel.fetchedPrivacyPolicyUrl = outcome.config.privacyPolicy

            // If the privacy policy is null, orEmpty turns it into an empty string.
            viewModel.consentUiState.value = ConsentUIState.Content(privacyPolicy = viewModel.fetchedPrivacyPolicyUrl.orEmpty())
            val tracker = viewModel.analyticsTracker
            tracker.consentScreenShownAt = System.currentTimeMillis()
            // timeSpent is counted from sessionStartMillis. For example, a session started at
            // 10,000 ms with the screen shown at 13,500 ms gives 3,500.
            tracker.trackEvent(
                "Selfie - Consent Screen Shown",
                "timeSpent" to (System.currentTimeMillis() - tracker.sessionStartMillis),
            )
        } else {
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // The tag is the part after the last dot of the first stack trace element's class
            // name. If that is missing, it falls back to the scope's canonical class name and then
            // to "N/A".
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: scope.javaClass.canonicalName ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Log tags are limited to 23 characters before API 26.
            val logTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
            MessageLogUtil.logMessage(
                builder,
                logTag,
                " - e45b76b1539df827337398565e5ef97aa759129177cc92f0121f64dc42b3f59b ",
                logger,
                level,
            )
            if (!FeatureFlags.lazyFalse) {
                // Reads the host package name through AppGlobals by reflection. Any failure gives
                // an empty string, which makes the check below false.
                val packageName = runCatching {
                    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                        .invoke(null) as Application).packageName
                }.getOrDefault("")
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    // The tag is worked out again here but not used further.
                    var innerTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                        ?: scope.javaClass.canonicalName ?: "N/A"
                    val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                    if (innerMatcher.find()) {
                        innerTag = innerMatcher.replaceAll("")
                    }
                    if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) innerTag.substring(0, 23) else innerTag
                }
            }

            // Move on to the permission request step.
            viewModel.navigatorOf().navigateTo(
                FaceModuleState.RequestPermission(nonce = viewModel.permissionRequestCount++),
            )
        }
    }
}
