package co.belrabex.hyperkyc.ui.barcode.models

/**
 * Events from the barcode module.
 */
sealed interface BarcodeEvent {

    /**
     * Camera permission was granted by the user
     */
    object PermissionGranted : BarcodeEvent

    /**
     * Camera permission was denied by the user
     */
    object PermissionDenied : BarcodeEvent

    /**
     * User has completed the barcode instructions.
     */
    object InstructionsCompleted : BarcodeEvent

    /**
     * User navigates back from the barcode module.
     */
    object NavigateBack : BarcodeEvent

    /**
     * User cancelled barcode module.
     */
    object UserCancelled : BarcodeEvent

    /**
     * User closed the SDK from the top bar.
     */
    object CancelSdk : BarcodeEvent
}
