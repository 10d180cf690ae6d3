package co.belrabex.hyperkyc.ui.barcode.models

import co.belrabex.hyperkyc.CameraSessionState

/**
 * Represents the UI state of the barcode scanning screen.
 *
 * @property showSkip Whether the skip button should be visible
 * @property isScanning Whether barcode scanning is active
 * @property error An error if one occurred during scanning, null otherwise
 * @property cameraState The camera's state, null before a camera is set
 */
data class BarcodeUIState(
     val showSkip: Boolean = false,
     val isScanning: Boolean = false,
     val error: Throwable? = null,
     val cameraState: CameraSessionState? = null,
)
