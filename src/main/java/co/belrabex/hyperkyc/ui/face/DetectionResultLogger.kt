/*
 * Submits a consent decision with false through the owner's consent repository and logs the
 * outcome, then always runs FailureEmitter for the owner on the main dispatcher. A Success result
 * is logged at DEBUG, an Error result at ERROR with its code and message, and any other result is
 * not logged. Each log line is tagged by logTagFor, and packageTag may compute that tag again
 * depending on FeatureFlags and the running package name.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ConsentResult
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DetectionResultLogger(private val owner: FaceCaptureViewModel) {

    suspend operator fun invoke(scope: CoroutineScope?) {
        val consent = owner.consentRepository.value.submitConsent(false)
        when (consent) {
            is ConsentResult.Success -> {
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    logTagFor(scope),
                    " - 55b2d7a12b625d04993c2d9783027338ee53a0f1edcae67b8e87f0042c51c54e ",
                    HyperLogger.getInstance(),
                    HyperLogger.Level.DEBUG
                )
                // packageTag runs here only when lazyFalse is false.
                if (!FeatureFlags.lazyFalse) {
                    packageTag(scope)
                }
            }
            is ConsentResult.Error -> {
                // The builder already holds the tag plus " - ", so the message reads as tag, fixed
                // text, errorCode, fixed text, then errorMessage.
                MessageLogUtil.logMessage(
                    StringBuilder().append(logTagFor(scope)).append(" - "),
                    buildString {
                        append("74095bb3f8455de91b2bc6f9d0db898288e61683af3ea8c4938f66105b2c200b")
                        append(consent.errorCode)
                        append("45822f54a0d0e030f75698c9252f1345982e743c9466806048f542467b3ca4f9")
                        append(consent.errorMessage)
                    },
                    " ",
                    HyperLogger.getInstance(),
                    HyperLogger.Level.ERROR
                )
                FeatureFlags.lazyFalse
                packageTag(scope)
            }
            else -> {}
        }
        // Every consent outcome, Success included, reaches this step, so the failure emission
        // happens even after a logged success.
        withContext(Dispatchers.Main) {
            FailureEmitter(owner)()
        }
    }

    /**
     * The tag is the first stack frame's simple class name, else the scope's canonical class name,
     * else "N/A", with any match of anonymousClass removed.
     */
    private fun logTagFor(scope: CoroutineScope?): String {
        var tag = StackTraces
            .firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android before API 26 rejects log tags longer than 23 characters, so on those versions a
        // 30-character tag is cut to its first 23; on API 26 and later it is kept whole.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

    private fun packageTag(scope: CoroutineScope?) {
        // The package name is read by reflection through AppGlobals, so no Context is needed; any
        // exception on the way gives an empty name instead.
        val pkg = runCatching {
            val appGlobals = Class.forName("android.app.AppGlobals")
            val getInitialApplication = appGlobals.getMethod("getInitialApplication")
            val app = getInitialApplication.invoke(null) as Application
            app.packageName
        }.getOrElse { "" }
        // Goes on only when lazyInverse is true and the package name contains "co.belrabex"; an
        // empty name from failed reflection fails the contains check and returns here.
        if (!FeatureFlags.lazyInverse) return
        if (!pkg.contains("co.belrabex")) return
        // The tag is computed but not used.
        logTagFor(scope)
    }
}
