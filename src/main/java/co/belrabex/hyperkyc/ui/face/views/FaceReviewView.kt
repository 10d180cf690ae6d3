/*
 * Binds the review screen onto ErrorScreenBinding. It shows the title, description, button texts
 * and captured image from the Review state, and hides the error card, attempts counter, scrim and
 * spinner. Submit and Retake clicks go to ImageSubmitClickListener and RetryCaptureClickListener.
 * observeState collects through collectReviewState, and setButtonsEnabled always switches both
 * buttons together.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.view.View
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.ErrorScreenBinding
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState

/** Shows the captured selfie with Submit and Retake; both are locked while the upload runs. */
internal class FaceReviewView(
    binding: ErrorScreenBinding,
    viewModel: FaceCaptureViewModel,
    private val state: FaceModuleState.Review,
    uiConfigUtil: ThemeStyler,
) : BaseBindingView<ErrorScreenBinding>(binding, viewModel, uiConfigUtil) {

    override fun prepare() {
        uiConfigUtil.applyPrimaryTextStyle(binding.tvTitle)
        uiConfigUtil.applySecondaryTextStyle(binding.tvSubtitle)
        uiConfigUtil.applyButtonTheme(binding.btnPrimary)
        uiConfigUtil.applySecondaryButtonTheme(binding.btnSecondary)
    }

    override fun setupViews() {
        binding.tvTitle.text = state.title
        binding.tvSubtitle.text = state.description
        binding.btnPrimary.text = state.submitButtonText
        binding.btnSecondary.text = state.retakeButtonText
        binding.btnSecondary.visibility = View.VISIBLE
        // The error card, attempts counter, scrim and spinner of the shared layout play no part on
        // this screen and are hidden.
        binding.cvError.visibility = View.GONE
        binding.tvAttempts.visibility = View.GONE
        binding.circularScrim.visibility = View.GONE
        binding.ivLoadingSpinner.visibility = View.GONE
        // Loaded from the file path held in the Review state, which is the full image path of the
        // capture.
        loadImage(state.imagePath)
    }

    override fun setupListeners() {
        binding.btnPrimary.setOnClickListener(ImageSubmitClickListener(this))
        binding.btnSecondary.setOnClickListener(RetryCaptureClickListener(this))
    }

    override fun observeState() {
        launchOnLifecycle { collectReviewState(this@FaceReviewView) }
    }

    override fun setButtonsEnabled(enabled: Boolean) {
        binding.btnPrimary.isEnabled = enabled
        binding.btnSecondary.isEnabled = enabled
    }
}
