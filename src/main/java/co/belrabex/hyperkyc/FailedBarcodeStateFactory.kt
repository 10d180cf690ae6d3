/*
 * Supplies a failed barcode module state with an unknown barcode error.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState

internal object FailedBarcodeStateFactory : () -> BarcodeModuleState {
    override fun invoke(): BarcodeModuleState =
        BarcodeModuleState.Failed(BarcodeError.Unknown)
}
