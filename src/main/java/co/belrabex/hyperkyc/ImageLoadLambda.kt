/*
 * Fetches a page bitmap through loadPage on the IO dispatcher and shows it in the viewer's image
 * view, using an error icon when no bitmap comes back or the load throws. withContext returns to
 * the caller's context, so the view updates after the load run there. Each outcome is logged
 * through HyperLogger with a tag taken from the call stack. A SecurityException also brings up a
 * toast and a retry-capture event. On a first attempt with more than one page, the page switcher
 * is made visible.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.view.View
import android.widget.Toast
import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys
import co.belrabex.hyperkyc.ui.doc.models.DocEvent
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImageLoadLambda(
    private val isFirstAttempt: Boolean,
    private val screen: PdfPageViewerBase,
    private val imagePath: String,
) {

    suspend fun invoke(coroutineScope: CoroutineScope) {
        // runCatching also traps CancellationException, so the next step rethrows it; otherwise a
        // cancelled load would show the error icon and the cancellation would be lost.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                loadPage(
                    isFirstAttempt = isFirstAttempt,
                    screen = screen,
                    imagePath = imagePath,
                )
            }
        }

        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }

        result
            .onSuccess {
                // A null bitmap is not an exception, so it takes this branch: a debug log and the
                // error icon.
                if (it != null) {
                    screen.binding.ivCapturedImage.setImageBitmap(
                        it
                    )
                    // The aspect ratio is taken from the same bitmap just shown, so the view's
                    // shape matches the page.
                    screen.updateAspectRatio(it)
                } else {
                    log(
                        HyperLogger.Level.DEBUG,
                        "4af0126c57ae522734aba247319ec67cccdcce4f1451c496b72b81e353f2585d$imagePath",
                        coroutineScope,
                    )
                    screen.binding.ivCapturedImage
                        .setImageResource(R.drawable.hk_ic_error_red)
                }
            }

        result
            .onFailure {
                // The exception is passed in so its localized message is appended to the log line.
                log(
                    HyperLogger.Level.ERROR,
                    "76852750f7c184c170bb25d2aca7044a57ff1b3d399d8741f883516bc101e932$imagePath",
                    coroutineScope,
                    it,
                )

                screen.binding.ivCapturedImage
                    .setImageResource(R.drawable.hk_ic_error_red)
                // A password-protected PDF cannot be shown: the user is told and picks again.
                if (it is SecurityException) {
                    Toast.makeText(
                        screen.binding.root.context,
                        screen.viewModel.textResolver.getConfigValue(DocTextConfigKeys.UPLOAD_PASSWORD_PROTECTED_ERROR),
                        Toast.LENGTH_LONG
                    ).show()
                    screen.viewModel.handleEvent(DocEvent.RetryCapture)
                }
            }

        // This check runs after success and failure alike, so the switcher still appears on a
        // first attempt when loading fails.
        if (isFirstAttempt && screen.getPageCount() > 1) {
            screen.binding.cvPdfPageSwitcher.visibility = View.VISIBLE
            screen.updateNavigation()
        }
    }

    // Sends the tagged message to HyperLogger; the console branch is only reached for errors
    // or when debug logs are not suppressed, and only inside the SDK's own package.
    private fun log(
        level: HyperLogger.Level,
        message: String,
        source: Any?,
        throwable: Throwable? = null,
    ) {
        // The details are empty when there is no throwable or it has no localized message.
        val details = throwable?.localizedMessage?.let { "\n$it" } ?: ""
        HyperLogger.getInstance().log(level, "${logTag(source)} - $message $details")

        // With lazyFalse set, only ERROR messages reach the package check.
        if (!FeatureFlags.lazyFalse || level == HyperLogger.Level.ERROR) {
            // Any failure in the reflective lookup gives an empty name, so the contains check
            // below is false.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag(source)
            }
        }
    }

    // Caller class name without package and matched suffix, cut to 23 chars before API 26
    private fun logTag(source: Any?): String {
        // Frame 0 is logTag itself, so frame 1 is its caller. The source's canonical name, with
        // its package, is used only when that frame is missing.
        var tag = Throwable().stackTrace.getOrNull(1)?.className?.substringAfterLast('.')
            ?: source?.javaClass?.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // For example, a 30-character tag on API 25 is cut to its first 23 characters, while on
        // API 26 it is kept whole.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

}
