/*
 * Shows a spinner overlay on the review screen while a network request is loading. It hides the
 * spinner once the request succeeds, fails or hits a network failure, and other states are
 * ignored.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperkyc.ui.models.NetworkUIState

internal suspend fun DocReviewView.observeReviewState() {
    viewModel.pendingErrorFlow.collect { state ->
        when (state) {
            is NetworkUIState.Loading -> {
                lazyImageLoader.value.apply {
                    overlay.visibility = View.VISIBLE
                    overlay.bringToFront()
                    spinner.startAnimation(ViewUtils.rotateAnimation.value)
                }
                // Both action buttons are disabled while loading, so the user cannot act on a
                // pending request.
                binding.btnPrimary.isEnabled = false
                binding.btnSecondary.isEnabled = false
            }

            is NetworkUIState.Success, is NetworkUIState.Failed -> {
                lazyImageLoader.value.hide()
            }

            is NetworkUIState.NetworkFailure -> {
                lazyImageLoader.value.hide()
            }

            else -> {}
        }
    }
}
