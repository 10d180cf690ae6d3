/*
 * Fills the barcode instructions screen from a BarcodeModuleState.Instructions: title, subtitle,
 * button text and a Lottie animation, all styled through ThemeStyler. The proceed button is wired
 * to BarcodeInstructionsCallback. cleanup cancels the animation that renderContent loads on the
 * same view.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import co.belrabex.hyperkyc.ui.config.ThemeStyler

internal class InstructionsViewHolder(
    binding: InstructionsBinding,
    viewModel: BarcodeViewModel,
    val instructions: BarcodeModuleState.Instructions,
    uiConfigUtil: ThemeStyler
) : BaseBindingScreen<InstructionsBinding>(binding, viewModel, uiConfigUtil) {

    /**
     * Styles only the text and the button; the background is applied in renderContent instead.
     */
    override fun applyUiConfig() {
        uiConfigUtil.applyPrimaryTextStyle(binding.tvTitle)
        uiConfigUtil.applySecondaryTextStyle(binding.tvSubtitle)
        ThemeStyler.applyButtonStyle(uiConfigUtil, binding.btnProceed)
    }

    override fun renderContent() {
        uiConfigUtil.applyBackground(binding.root)
        binding.tvTitle.text = instructions.title
        binding.tvSubtitle.text = instructions.subtitle
        binding.btnProceed.text = instructions.buttonText
        // The UI config animation takes precedence over the one sent with the state
        val animationUrl = uiConfigUtil.uiConfig.animation?.qrInstruction
            ?: instructions.animationUrl
            ?: ""
        // Passes the view, a fixed asset name, the resolved URL and the accent colour; cleanup
        // later cancels work on this same view.
        animationHelper.load(binding.lavInstructions, "hk_qr_instruction.lottie", animationUrl, uiConfigUtil.accentColor)
    }

    override fun setupProceedClick() {
        ClickUtils.setOnClick(binding.btnProceed, BarcodeInstructionsCallback(this))
    }

    override fun cleanup() {
        animationHelper.cancel(binding.lavInstructions)
    }
}
