/*
 * Shows a document in retake state. setupViews fills the title, primary button text and first
 * error message from the Retake state passed in, hides the secondary button and opens the image.
 * setupListeners wires the primary button to send RetryCapture to the view model, and the page
 * buttons to PreviousPageClick and NextPageClick. logStart applies retake styling after the base
 * class's own logStart. setupObservers adds nothing, so the screen's content comes only from the
 * state given at construction.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.PageViewerBinding
import co.belrabex.hyperkyc.PdfPageViewerBase
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.setDebouncedClick
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.doc.DocVM
import co.belrabex.hyperkyc.ui.doc.models.DocEvent
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperlogger.HyperLogger

internal class RetakeView(
    binding: PageViewerBinding,
    viewModel: DocVM,
    private val state: DocModuleState.Retake,
    uiConfigUtil: ThemeStyler
) : PdfPageViewerBase(binding, viewModel, uiConfigUtil) {

    override fun setupViews() {
        log(" - 816847b31c5173c2d3b77221bdddabda028580f93af7ff632ac72712ef5f64b5 ")

        with(binding) {
            tvTitle.text = state.title
            btnPrimary.text = state.retakeButtonText
            // Secondary button is hidden
            btnSecondary.visibility = View.GONE

            // Error banner
            if (state.errorMessages.isNotEmpty()) {
                cvError.visibility = View.VISIBLE
                tvError.text = state.errorMessages.first()
            }
        }

        // Open the document image
        openDocument(state.imagePath)
    }

    override fun setupObservers() {
        // No additional observers needed for retake state
    }

    override fun setupListeners() {
        log(" - 1cc2bfe4a617cf6f75067baee3527e1602831506d946185a3710f96c49be400c ")

        with(binding) {
            // Primary: retry capture
            btnPrimary.setDebouncedClick {
                // This button is only debounced and is not disabled, unlike RetryCaptureOnceClick,
                // so it can send RetryCapture again on later taps.
                viewModel.handleEvent(DocEvent.RetryCapture)
            }

            fabPrevious.setDebouncedClick {
                // A new handler is built on each click and run at once with the clicked view.
                PreviousPageClick(this@RetakeView)(it)
            }

            fabNext.setDebouncedClick {
                NextPageClick(this@RetakeView)(it)
            }
        }
    }

    override fun logStart() {
        log(" - b53f4268bdd88bb800c6ef9a3ce02d59efc7ca3e6c6a2ef421df5f1061a83648 ")
        // The base styling runs first, so the retake-specific color and styles below are applied
        // after it.
        super.logStart()
        // Style the retake-specific elements
        uiConfigUtil.uiConfig.colors?.retakeMessageCardBackgroundColor
            ?.let { ThemeStyler.parseColorOrNull(it) }
            ?.let { binding.cvError.setCardBackgroundColor(it.toInt()) }
        // If colors, the color string or its parsing gives null, the card background is left
        // unchanged; the error text style is applied either way.
        uiConfigUtil.applyErrorTextStyle(binding.tvError)
        ThemeStyler.applyButtonStyle(uiConfigUtil, binding.btnPrimary)
    }

    // Logs through HyperLogger; resolves the tag again when running inside a co.belrabex app
    private fun log(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder, callerTag(), message, logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag()
            }
        }
    }

    // Tag from the calling class name, cleaned and cut to 23 chars before API 26
    private fun callerTag(): String {
        // Uses the class name after its last dot, for example "RetakeView" from a full name; the
        // fallbacks are the canonical name, then "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className
            ?.substringAfterLast('.')
            ?: RetakeView::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android limits log tags to 23 characters before API 26, so a 30-character tag on API 25
        // keeps its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

}
