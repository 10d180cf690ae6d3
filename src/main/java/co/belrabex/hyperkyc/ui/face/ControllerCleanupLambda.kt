/*
 * Waits for any pending capture on the owner's camera controller, when one exists, then releases
 * the owner's navigator.
 */
package co.belrabex.hyperkyc.ui.face

internal class ControllerCleanupLambda(private val owner: FaceCaptureViewModel) {

    suspend operator fun invoke() {
        val controller = owner.cameraController
        controller?.awaitCapture()
        FaceCaptureViewModel.navigatorOf(owner).release()
    }
}
