/*
 * Submits consent through the view model's consent repository and routes the flow on the result.
 * On success it copies the returned consent id and token into the capture state's liveness
 * parameters, then runs RequestPermissionLambda on the main dispatcher. On error it logs the code
 * and message at ERROR level, then runs SaveErrorLambda on the main dispatcher. Both branches log
 * through HyperLogger with a tag taken from the call stack by logTag.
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

internal class ConsentResultHandler(private val viewModel: FaceCaptureViewModel) {

    /**
     * The scope is used only as the receiver for logTag and traceInternal, where its class name is
     * the fallback tag; nothing is launched in it.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        when (val consentResult = viewModel.consentRepository.value.submitConsent(true)) {
            is ConsentResult.Success -> {
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    coroutineScope.logTag(),
                    " - cc697a64e4ff633918ab1405c9b64254e9e503404da23a7b527d5d14e4c6173e ",
                    HyperLogger.getInstance(),
                    HyperLogger.Level.DEBUG
                )
                if (!FeatureFlags.lazyFalse) {
                    coroutineScope.traceInternal()
                }
                // A null id or token skips the write and leaves any existing entry as it was.
                consentResult.consentId?.let {
                    viewModel.captureState.livenessParams["consentId"] = it
                }
                consentResult.consentToken?.let {
                    viewModel.captureState.livenessParams["consentToken"] = it
                }
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    coroutineScope.logTag(),
                    " - bbc8a83e6e0c33313f037fd8d8af430dc94fb0511367f6df364132b620c7eeac ",
                    HyperLogger.getInstance(),
                    HyperLogger.Level.DEBUG
                )
                if (!FeatureFlags.lazyFalse) {
                    coroutineScope.traceInternal()
                }
                // withContext suspends until the lambda returns, so invoke finishes only after
                // RequestPermissionLambda has run on the main dispatcher.
                withContext(Dispatchers.Main) { RequestPermissionLambda(viewModel)() }
            }

            is ConsentResult.Error -> {
                MessageLogUtil.logMessage(
                    StringBuilder().append(coroutineScope.logTag()).append(" - "),
                    "542126702dd977e0a4598597ea6f7899656a83c546b194e9d176346a1f51add3" +
                        consentResult.errorCode +
                        "45822f54a0d0e030f75698c9252f1345982e743c9466806048f542467b3ca4f9" +
                        consentResult.errorMessage,
                    " ",
                    HyperLogger.getInstance(),
                    HyperLogger.Level.ERROR
                )
                FeatureFlags.lazyFalse
                // Unlike the success branch, this branch calls traceInternal without checking the
                // flag.
                coroutineScope.traceInternal()
                withContext(Dispatchers.Main) { SaveErrorLambda(viewModel)() }
            }
        }
    }

    // Log tag from the calling class, without anonymous-class suffixes, cut to 23 chars before API 26.
    private inline fun CoroutineScope.logTag(): String {
        val tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        val cleanTag = if (matcher.find()) matcher.replaceAll("") else tag
        // Example: a 30-character class name on API 25 is cut to its first 23 characters, while on
        // API 26 and later it is kept whole.
        return if (cleanTag.length > 23 && Build.VERSION.SDK_INT < 26) cleanTag.substring(0, 23) else cleanTag
    }

    // Only resolves the tag again when running inside the vendor's own app package.
    private inline fun CoroutineScope.traceInternal() {
        // If the reflective lookup throws or the cast fails, packageName is empty, the contains
        // check below is false, and nothing runs.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
        }
    }
}
