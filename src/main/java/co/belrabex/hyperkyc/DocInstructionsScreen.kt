/*
 * Shows the instruction step before a document capture, filling its title, subtitle and button
 * labels from the Instructions state and playing a front- or back-side Lottie animation picked by
 * the capture side. The same shouldAllowUpload check on the doc config decides whether the upload
 * button is shown in setupViews and whether it is themed in logStart, so the two stay consistent.
 * setupListeners wires debounced clicks for both buttons, and every step writes a debug line
 * through logDebug.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.doc.DocVM
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperlogger.HyperLogger

internal class DocInstructionsScreen(
    binding: DocInstructionsBinding,
    viewModel: DocVM,
    val state: DocModuleState.Instructions,
    uiConfigUtil: ThemeStyler,
) : BaseDocBindingFragment<DocInstructionsBinding>(binding, viewModel, uiConfigUtil) {

    override fun setupViews() {
        logDebug { "39674a753ce0af66224eb974983130f176a5e298bf863e41b3abef0ebf8cf093" }
        binding.tvTitle.text = state.title
        binding.tvSubtitle.text = state.subtitle
        binding.btnContinue.text = state.buttonText
        binding.btnUpload.apply {
            // When uploads are not allowed the button is set to GONE rather than INVISIBLE, so it
            // takes no layout space.
            val showUploadButton = viewModel.docCapture.docConfig.shouldAllowUpload()
            visibility = if (showUploadButton) View.VISIBLE else View.GONE
            // An empty uploadButtonText leaves the button's existing label in place instead of
            // blanking it.
            if (showUploadButton && state.uploadButtonText.isNotEmpty()) {
                text = state.uploadButtonText
            }
        }
        logDebug { "4f48f8179e0f0fcaf17db9cc23eac4bbbb78ded6bce408bfee9f51d7f051c7c9" }
        // UNKNOWN uses the front-side assets. Each pair holds a bundled asset name and a
        // configured path, and the path is the empty string when the animation config or its field
        // is null.
        val (lottieJson, lottiePath) = when (viewModel.docCapture.captureSide) {
            WorkflowUIState.DocCapture.Side.FRONT, WorkflowUIState.DocCapture.Side.UNKNOWN -> {
                "hk_doc_instruction_front.lottie" to (uiConfigUtil.uiConfig.animation?.documentInstructionFrontSideLottie ?: "")
            }

            WorkflowUIState.DocCapture.Side.BACK -> {
                "hk_doc_instruction_back.lottie" to (uiConfigUtil.uiConfig.animation?.documentInstructionBackSideLottie ?: "")
            }
        }
        logDebug { "9965eee638b05c0910333342d5d0e29dcd1cf78f483942e35c98f2fffbcbc11f${viewModel.docCapture.captureSide}bb7bcfdb877516ccd4116ba73c948c25d6fd5f52cff62fa0d3dc964281aad20d$lottiePath" }
        // Both the bundled name and the configured path are handed over, together with the theme's
        // accent color.
        animationHelper.loadAnimation(binding.lavDocInstructions, lottieJson, lottiePath, uiConfigUtil.accentColor)
        logDebug { "6038d8eddabf4bb9882843e33215c407ea3ad4b4edf8dae4f7cfba0e25bd7f1b" }
    }

    /**
     * Nothing is observed here, so the screen does not change after setupViews.
     */
    override fun setupObservers() {}

    override fun setupListeners() {
        logDebug { "e9129fafc9f88e2e1d0bdf8ee53a7168bd3db522c7ce13751c4df9c025be7b89" }
        // Continue goes through an InstructionsClickListener that holds this screen.
        binding.btnContinue.setDebouncedClick(InstructionsClickListener(this))
        binding.btnUpload.setDebouncedClick { it.onUploadClick(this) }
    }

    override fun logStart() {
        logDebug { "a96b81eff145c7331f6b67d39761f242f4d56d47a8ee43744f12ea07425c8e18" }
        uiConfigUtil.applyBackground(binding.root)
        uiConfigUtil.applyButtonTheme(binding.btnContinue)

        // This repeats the visibility check from setupViews, so a hidden upload button gets no
        // secondary theme.
        if (viewModel.docCapture.docConfig.shouldAllowUpload()) {
            uiConfigUtil.applySecondaryButtonTheme(binding.btnUpload)
        }
    }

    // Writes the message to HyperLogger; the local path only resolves the tag and the message.
    private inline fun logDebug(message: () -> String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The caller tag and " - " come before the message, and a null message is written as "null
        // ".
        MessageLogUtil.logMessage(builder.append(callerTag()).append(" - "), message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host app, read through the hidden AppGlobals API.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag()
                message()
            }
        }
    }

    // Log tag from the calling class, cut to 23 characters below API 26.
    private fun callerTag(): String {
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: DocInstructionsScreen::class.java.canonicalName ?: "N/A"
        // Removes whatever part of the tag matches the anonymous-class pattern.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // For example, a 30-character tag on API 25 is cut to its first 23 characters, while on
        // API 26 and later it stays whole.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
