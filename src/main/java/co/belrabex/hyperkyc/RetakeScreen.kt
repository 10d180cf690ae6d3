/*
 * Shows the selfie retake screen as an error card inside a bottom sheet, with the first error
 * message, the captured image and a retry button. The overridden hooks split the work: prepare
 * applies theme colors and styles, setupListeners wires the retry click, setupViews fills in the
 * content and sends a load analytics event, and stop hides the sheet and scrim before calling the
 * base stop. Whether retry is allowed is worked out again from state.attemptNumber against
 * state.maxAttempts each time the views are set up or the buttons are re-enabled.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperlogger.HyperLogger

/**
 * fragmentBinding is the host bottom sheet's binding, and only stop uses it, to hide the scrim and
 * the sheet.
 */
internal class RetakeScreen(
    binding: ErrorScreenBinding,
    viewModel: FaceCaptureViewModel,
    val state: FaceModuleState.Retake,
    uiConfigUtil: ThemeStyler,
    private val fragmentBinding: BottomSheetBinding
) : BaseBindingView<ErrorScreenBinding>(binding,viewModel,uiConfigUtil) {

    override fun prepare() {
        logDebug { "6d966f2fe624b4b2956e849647750e946cac724380c6cfa7ebad2455a1df744f" }
        val colors = uiConfigUtil.uiConfig.colors
        val cardBgColor = colors?.retakeMessageCardBackgroundColor
        // The card color is set only when the theme gives a color string that parses; otherwise
        // the card background is left as it is.
        val parsedColor = if (cardBgColor != null) ThemeStyler.parseColorOrNull(cardBgColor) else null
        if (colors != null && cardBgColor != null) {
            if (parsedColor != null) {
                binding.cvError.setCardBackgroundColor(parsedColor)
            }
        }
        uiConfigUtil.applyErrorTextStyle(binding.tvError)
        ThemeStyler.applyButtonStyle(uiConfigUtil, binding.btnPrimary)
        logDebug { "db8c184240fe0499baedc5f8b20b1e244bba26e2fa84703ac365f414fa524603" }

    }

    override fun setupListeners() {
        logDebug { "2d731077ab63d77940964e0ef6f874e642d69b9321a0a5d73b8c53b4f606fb6b" }

        binding.btnPrimary.setDebouncedClick(RetryButtonClickHandler(this))
        logDebug { "2ef2f10098cbc935f9df69e1a2441c0d1fd66c09864a5bb907a4cc31a41e780e" }

    }

    override fun setupViews() {
        logDebug {
            "6151407c3a35a3829de0b703948067383fbd816f09af463104f70576632b8f30" + state.errorMessages.size +
                "a5fb42b59467adddb85f81734357f79904e1181e2002dae0ef80cfde8f2fe431" + state.attemptNumber +
                "8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1" + state.maxAttempts
        }
        val analytics = viewModel.analyticsTracker
        // retakeScreenLoadedAt is stamped before the event is sent, and timeSpent is measured from
        // analytics.screenLoadTime. For example, a screen loaded at 1000 ms and this line running
        // at 1800 ms gives a timeSpent of 800.
        analytics.retakeScreenLoadedAt = System.currentTimeMillis()
        analytics.trackEvent(
            "Selfie - Retake Screen Load Success",
            "timeSpent" to (System.currentTimeMillis() - analytics.screenLoadTime)
        )

        // Only the error card and the primary button stay on screen; the title, subtitle,
        // secondary button and attempts text are all hidden.
        binding.tvTitle.visibility = View.GONE
        binding.tvSubtitle.visibility = View.GONE
        binding.btnSecondary.visibility = View.GONE
        binding.tvAttempts.visibility = View.GONE
        binding.cvError.visibility = View.VISIBLE
        // Only the first error message is shown, and an empty list passes an empty string to
        // formatMessage.
        binding.tvError.text = BaseBindingView.formatMessage(state.errorMessages.firstOrNull() ?: "")
        binding.btnPrimary.visibility = View.VISIBLE
        binding.btnPrimary.text = state.retakeButtonText
        // Example: attempt 3 of a maximum of 3 gives canRetry false, so the button is disabled and
        // dimmed to 0.6 alpha; attempt 2 of 3 leaves it enabled at full opacity.
        val canRetry = state.attemptNumber < state.maxAttempts
        logDebug { "13ea0f6edc4ba3bc6b72cc02e027c6e4baedfc2ea8a3d0282d2d806744621841" + canRetry }

        binding.btnPrimary.isEnabled = canRetry
        binding.btnPrimary.alpha = if (canRetry) 1f else 0.6f
        loadImage(state.imagePath)

        logDebug { "f33c87e937a0d894e32609885d9739fccaf4ffab0a7bd5abeebd0be02370ea07" }

    }

    override fun setButtonsEnabled(enabled: Boolean) {
        logDebug { "36bf1d766162d2d5af6c0863f9866b55e1c6f471d8f68c6be58e7777bdef0e86" + enabled }

        super.setButtonsEnabled(enabled)
        // This overrides the state from setupLayout but still keeps the button disabled once
        // attempts are used up, and dims to 0.5 instead of 0.6.
        val canEnable = enabled && state.attemptNumber < state.maxAttempts
        binding.btnPrimary.isEnabled = canEnable
        binding.btnPrimary.alpha = if (canEnable) 1f else 0.5f

    }

    override fun stop() {
        logDebug { "b29404bf2ddf9ca0353318380b439fa931e28275081ac271411f4a4c530244b9" }

        // Alpha is reset to 0 as well as hiding the scrim, and the host sheet is hidden before
        // super.stop() runs.
        fragmentBinding.scrim.visibility = View.GONE
        fragmentBinding.scrim.alpha = 0f
        fragmentBinding.errorBottomSheet.visibility = View.GONE
        super.stop()

    }

    // Writes a debug line to HyperLogger, tagged with the calling class name.
    private fun logDebug(message: () -> String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = logTag()
        builder.append(tag).append(" - ")
        // If the message lambda returns null, the literal text "null " is logged.
        MessageLogUtil.logMessage(builder, message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            // Only evaluated inside co.belrabex host apps
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
                message()
            }
        }
    }

    // Tag from the caller's simple class name, cleaned up and limited to 23 chars before API 26.
    private fun logTag(): String {
        // When no stack frame class name is found, the tag falls back to this class's canonical
        // name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: RetakeScreen::class.java.canonicalName
            ?: "N/A"
        // Any text matching the anonymous-class pattern is removed from the simple class name.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Example: a 30-character tag on API 25 keeps only characters 0 through 22; on API 26 or
        // later it stays whole.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    companion object
}
