/*
 * Fetches the consent configuration through the view model's consent repository, logs the outcome
 * under a tag derived from the calling class, and passes the outcome to a handler on the main
 * thread. A success outcome goes to FaceConsentOutcomeHandler along with the view model, while a
 * failure goes to ConfigFetchErrorHandler with only the view model. The fetch and the logging run
 * in the caller's context, and only the handler work switches to Dispatchers.Main.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.data.network.models.ApiOutcome
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResultLoggingCoroutine(
    private val viewModel: FaceCaptureViewModel,
) {

    /**
     * The scope is used only as a fallback source for the log tag and does not run the fetch.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val consentRepository = viewModel.consentRepository.value
        // This is a statement-form when, so any outcome other than these two branches does
        // nothing.
        when (val result = consentRepository.fetchConsentConfig()) {
            is ApiOutcome.ConsentConfigSuccess -> {
                val logger = HyperLogger.getInstance()
                val tag = callerTag(scope)
                // Success is logged at DEBUG, with isEnabled and config inserted into the fixed
                // message text.
                MessageLogUtil.logMessage(
                    StringBuilder().append(tag).append(" - "),
                    "26cf97b05b0256c39676f390a29560f818b9b734f4dc2c71b3db727699b8524a${result.isEnabled}a4600b286c21da0c0bfd11b268f9302bc02bee51494896bfa4924352b4f0c583${result.config}",
                    " ",
                    logger,
                    HyperLogger.Level.DEBUG,
                )
                if (!FeatureFlags.lazyInverse) {
                    // Reads the application package name through reflection, and yields an empty
                    // string if the lookup throws or no Application comes back.
                    val packageName = runCatching {
                        val clazz = Class.forName("android.app.AppGlobals")
                        val method = clazz.getMethod("getInitialApplication")
                        val app = method.invoke(null) as? Application
                        app?.packageName ?: ""
                    }.getOrElse { "" }
                    if (FeatureFlags.lazyFalse && packageName.contains("co.belrabex")) {
                        // Evaluated only; the results are not used.
                        callerTag(scope)
                        result.config.toString()
                    }
                }

                // The handler gets the whole success outcome, and handle receives the coroutine
                // scope that is running on Main.
                withContext(Dispatchers.Main) {
                    val handler = FaceConsentOutcomeHandler(viewModel, result)
                    handler.handle(this)
                }
            }

            is ApiOutcome.ConsentConfigFailure -> {
                val logger = HyperLogger.getInstance()
                val tag = callerTag(scope)
                // Failure is logged at ERROR, with errorCode and errorMessage inserted into the
                // fixed message text.
                MessageLogUtil.logMessage(
                    StringBuilder().append(tag).append(" - "),
                    "47e1b8937d0967103bcf2dcddac1ae55c240771f99dbae93e54e7008333fbd01${result.errorCode}45822f54a0d0e030f75698c9252f1345982e743c9466806048f542467b3ca4f9${result.errorMessage}",
                    " ",
                    logger,
                    HyperLogger.Level.ERROR,
                )
                // Read without using the value.
                FeatureFlags.lazyInverse
                val packageName = runCatching {
                    val clazz = Class.forName("android.app.AppGlobals")
                    val method = clazz.getMethod("getInitialApplication")
                    val app = method.invoke(null) as? Application
                    app?.packageName ?: ""
                }.getOrElse { "" }
                if (FeatureFlags.lazyFalse && packageName.contains("co.belrabex")) {
                    // Evaluated only; the result is not used.
                    callerTag(scope)
                }

                withContext(Dispatchers.Main) {
                    // Only the view model is passed here, so the error code and message reach the
                    // log but not the handler.
                    val handler = ConfigFetchErrorHandler(viewModel)
                    handler.handle()
                }
            }
        }
    }

    // Log tag from the calling class name, cut to 23 characters below API 26.
    private fun callerTag(scope: CoroutineScope): String {
        // Takes the simple class name of the first stack element, for example "a.b.FaceScreen"
        // becomes "FaceScreen". Otherwise it falls back to the scope's canonical name, and to
        // "N/A" when that is null, as for anonymous classes.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName
            ?: "N/A"
        // Every match of ClassNamePatterns.anonymousClass is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // A 30-character tag becomes its first 23 characters on API 25 but stays whole on API 26
        // and later, which matches the older Android log tag limit.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }
}
