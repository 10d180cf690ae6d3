/*
 * Builds a success JSON holding the detected barcode's raw value and passes it to the view model
 * as a native response.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse
import org.json.JSONObject

internal class BarcodeSuccessAction(
    private val viewModel: BarcodeViewModel,
    private val state: BarcodeCameraState
) {
    fun run() {
        // The cast throws ClassCastException unless the state is Detected, so run only after a
        // detection.
        val result = (state as BarcodeCameraState.Detected).result
        val json = JSONObject().apply {
            put(
                "status",
                "success"
            )
            put(
                "qr",
                result.rawValue
            )
        }
        val response = BarcodeNativeResponse(json.toString(), null, null, false)
        BarcodeViewModel.instanceCount
        viewModel.handleNativeResponse(response)
    }
}
