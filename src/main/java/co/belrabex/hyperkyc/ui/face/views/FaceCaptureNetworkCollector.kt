/*
 * Mirrors the progress of a network request onto the face capture screen. On a loading state it
 * shows the loader title as the status text, makes the loader overlay visible above its sibling
 * views, starts the spinner rotation and dims the cutout. On success, failure or network failure
 * it hides the loader and undims the cutout. Null and any other state leave the screen unchanged.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.view.View
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class FaceCaptureNetworkCollector(
    private val scope: CoroutineScope,
    private val host: FaceCaptureView,
) : FlowCollector<NetworkUIState<APIResponse>?> {
    override suspend fun emit(state: NetworkUIState<APIResponse>?) {
        // The scope's class name is used only as the fallback log tag.
        logDebug("52288109e4a69ca8c60b9bf05046f3dd2584435b0b849fd252477912730a5d70$state") { scope.javaClass.canonicalName }
        when (state) {
            is NetworkUIState.Loading -> {
                host.binding.tvStatus.text =
                    host.viewModel.statusTexts.value.loaderTitle
                host.loaderLazy.value.let { l ->
                    l.overlay.visibility = View.VISIBLE
                    l.overlay.bringToFront()
                    l.spinner.startAnimation(ViewUtils.rotateAnimation.value)
                }
                host.binding.cutoutOverlay.isDimmed = true
            }
            is NetworkUIState.Success,
            is NetworkUIState.Failed,
            is NetworkUIState.NetworkFailure,
            -> {
                logDebug("b63260d2d5b1d0b30af5230d5b344c9601129c47b9eaeb5c7b2cc1ba6a8756fd$state") { scope.javaClass.canonicalName }
                // The three finishing states share one branch, so the loader and cutout are
                // restored the same way whatever the outcome.
                host.loaderLazy.value.hide()
                host.binding.cutoutOverlay.isDimmed = false
            }
            else -> Unit
        }
    }
}
