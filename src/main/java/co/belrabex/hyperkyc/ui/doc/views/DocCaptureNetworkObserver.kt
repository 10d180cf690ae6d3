package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperkyc.ui.models.NetworkUIState

internal suspend fun DocCaptureView.observeNetworkState() {
    viewModel.networkState.collect { state ->
        when (state) {
            is NetworkUIState.Loading -> {
                captureOverlay.value.showText(viewModel.texts.value.loaderDesc)
                binding.cameraPreview.setDimmed(true)
                captureOverlay.value.apply {
                    overlay.visibility = View.VISIBLE
                    // Raise the overlay above its siblings so the dimmed preview cannot draw over
                    // it.
                    overlay.bringToFront()
                    spinner.startAnimation(ViewUtils.rotateAnimation.value)
                }
                // The status line is shown only when the doc config enables it.
                if (viewModel.config.docConfig.showStatus) {
                    binding.tvStatusOuter.visibility = View.VISIBLE
                    binding.tvStatusOuter.text = viewModel.texts.value.loaderTitle
                }
            }

            is NetworkUIState.Success, is NetworkUIState.Failed -> {
                // Any finished request undims the preview and hides the overlay, whatever its
                // result.
                binding.cameraPreview.setDimmed(false)
                captureOverlay.value.hide()
            }

            is NetworkUIState.NetworkFailure -> {
                binding.cameraPreview.setDimmed(false)
                captureOverlay.value.hide()
            }

            else -> {}
        }
    }
}
