package co.belrabex.hyperkyc.ui.barcode.views

import android.view.View
import co.belrabex.hyperkyc.BarcodeResult
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse
import org.json.JSONObject

/**
 * Skip button click handler: disables the button and reports a skipped scan
 * with an empty QR value.
 */
internal class SkipButtonHandler(private val scanner: BarcodeScannerView) : (View) -> Unit {
    override fun invoke(view: View) {
        // Disabled first so repeated taps send only one skip response.
        view.isEnabled = false
        scanner.viewModel.handleNativeResponse(
            BarcodeNativeResponse(
                BarcodeResult("", -1)
                    .let {
                        JSONObject().apply {
                            put("status", "skipped")
                            put("qr", "")
                        }.toString()
                    },
                null,
                null,
                false,
            ),
        )
    }
}
