package co.belrabex.hyperkyc.ui.barcode.models

import co.belrabex.hyperkyc.BarcodeResult

/**
 * Represents the state of barcode camera and scanning operations.
 */
sealed interface BarcodeCameraState {
    /**
     * Camera is closed/hidden
     */
    object Closed : BarcodeCameraState

    /**
     * Camera is active and scanning for barcodes
     */
    object Scanning : BarcodeCameraState

    /**
     * Barcode has been detected successfully
     *
     * @property result The detected barcode data
     */
    data class Detected(val result: BarcodeResult) : BarcodeCameraState

    /**
     * An error occurred during scanning
     *
     * @property message Error message
     * @property cause The underlying exception
     */
    data class Error(
        val errorCode: Int,
        val message: String,
        val cause: Throwable
    ) : BarcodeCameraState
}
