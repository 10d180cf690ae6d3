/*
 * Fills the selfie instructions screen from its Instructions state: prepare styles the title,
 * subtitle and Proceed button through ThemeStyler, setupViews copies the state's three texts in,
 * and setupListeners hands Proceed clicks to InstructionsProceedClickAction, which is given this
 * view.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

/** Selfie instructions: title, hint and the Proceed button. */
internal class FaceInstructionsView(
    binding: FaceInstructionsBinding,
    viewModel: FaceCaptureViewModel,
    private val state: FaceModuleState.Instructions,
    uiConfigUtil: ThemeStyler,
) : BaseBindingView<FaceInstructionsBinding>(binding, viewModel, uiConfigUtil) {

    override fun prepare() {
        uiConfigUtil.applyPrimaryTextStyle(binding.tvTitle)
        uiConfigUtil.applySecondaryTextStyle(binding.tvSubtitle)
        uiConfigUtil.applyButtonTheme(binding.btnProceed)
    }

    override fun setupViews() {
        // Overwritten with the current epoch milliseconds each time setupViews runs.
        viewModel.analyticsTracker.instructionsShownAt = System.currentTimeMillis()
        binding.tvTitle.text = state.title
        binding.tvSubtitle.text = state.subtitle
        binding.btnProceed.text = state.buttonText
    }

    override fun setupListeners() {
        binding.btnProceed.setOnClickListener(InstructionsProceedClickAction(this))
    }
}
