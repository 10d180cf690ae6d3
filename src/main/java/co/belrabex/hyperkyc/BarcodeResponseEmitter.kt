package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.controllers.BarcodeCameraController
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse

internal class BarcodeResponseEmitter(
    private val owner: BarcodeViewModel,
    private val response: BarcodeNativeResponse,
) {
    /**
     * The camera is closed and awaited before emitting; with no controller the response is
     * emitted at once.
     */
    suspend fun run() {
        owner.cameraController?.closeCameraAndWait()
        owner.mutableEvents.emit(response)
    }
}
