/*
 * Releases the view model's camera controller, then clears its reference.
 */
package co.belrabex.hyperkyc.ui.doc

internal class CameraControllerReleaser(private val vm: DocVM) {
    suspend fun release() {
        vm.cameraController?.releaseCamera()
        vm.cameraController = null
    }
}
