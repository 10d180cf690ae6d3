/*
 * Moves the barcode module to a failed state carrying the given error, first closing the camera if
 * the view model has a controller and waiting for that close to finish.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.controllers.BarcodeCameraController
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState

internal class BarcodeStartCoroutine(
    private val viewModel: BarcodeViewModel,
    private val error: BarcodeError
) {


    suspend fun run() {
        viewModel.cameraController?.let { controller ->
            controller.closeCameraAndWait()
        }
        viewModel.navigator.setState(BarcodeModuleState.Failed(error))
    }
}
