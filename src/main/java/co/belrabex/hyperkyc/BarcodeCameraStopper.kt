/*
 * Closes the barcode camera and waits for it, then navigates back.
 */
package co.belrabex.hyperkyc

internal class BarcodeCameraStopper(
    private val owner: BarcodeViewModel
) {
    suspend fun stop() {
        owner.cameraController?.closeCameraAndWait()
        owner.navigator.navigateBack()
    }
}
