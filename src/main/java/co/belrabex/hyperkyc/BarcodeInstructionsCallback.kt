/*
 * Click handler that disables the tapped view and tells the host's view model that the barcode
 * instructions are done.
 */
package co.belrabex.hyperkyc

import android.view.View
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeEvent

internal class BarcodeInstructionsCallback(private val host: InstructionsViewHolder) : (View) -> Unit {
    override fun invoke(view: View) {
        // Disabling first stops a second tap from sending the event again.
        view.isEnabled = false
        (host as BaseBindingScreen<*>).viewModel.onEvent(BarcodeEvent.InstructionsCompleted)
    }
}
