/*
 * Mirrors the view model's pending network state onto the capture screen. Loading shows the
 * spinner overlay with its description and dims the document overlay. Success, Failed and
 * NetworkFailure each undim the overlay and hide the spinner, and any other state is ignored.
 * Collection keeps suspending for as long as the calling coroutine stays active.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperkyc.ui.models.NetworkUIState

internal suspend fun DocCaptureView.observeNetworkState() {
    viewModel.pendingErrorFlow.collect { state ->
        when (state) {
            is NetworkUIState.Loading -> {
                captureOverlay.value.showText(viewModel.captureConfig.value.loaderDesc)
                binding.docOverlay.setDimmed(true)
                captureOverlay.value.apply {
                    overlay.visibility = View.VISIBLE
                    overlay.bringToFront()
                    spinner.startAnimation(ViewUtils.rotateAnimation.value)
                }
                // The outer status title is shown only when the document config enables status.
                if (viewModel.docCapture.docConfig.showStatus) {
                    binding.tvStatusOuter.visibility = View.VISIBLE
                    binding.tvStatusOuter.text = viewModel.captureConfig.value.loaderTitle
                }
            }

            is NetworkUIState.Success, is NetworkUIState.Failed -> {
                binding.docOverlay.setDimmed(false)
                captureOverlay.value.hide()
            }

            is NetworkUIState.NetworkFailure -> {
                binding.docOverlay.setDimmed(false)
                captureOverlay.value.hide()
            }

            else -> {}
        }
    }
}
