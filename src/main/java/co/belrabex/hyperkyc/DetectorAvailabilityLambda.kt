/*
 * Checks whether the barcode detector is usable and sets the pipeline's shared state to Scanning,
 * or to an error with code 129 telling the user to retry later.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState

internal class DetectorAvailabilityLambda(
    private val owner: BarcodeAnalysisPipeline,
) {
    suspend operator fun invoke() {
        val available = owner.analyzer.decodeAsync()
        if (available) {
            owner.mutableState.value = BarcodeCameraState.Scanning
        } else {
            owner.mutableState.value = BarcodeCameraState.Error(
                129,
                "Detector not available. Please try again after sometime.",
                Exception("MLKit barcode scanner is not operational")
            )
        }
    }
}
