/*
 * Function object that publishes each countdown value as an AutoCaptureCountdown state on the
 * presenter's cameraState.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.capture.models.DocCameraState

internal class CountdownStateUpdater(
    private val holder: DocCameraPresenter
) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        holder.cameraState.value = DocCameraState.AutoCaptureCountdown(seconds)
    }
}
