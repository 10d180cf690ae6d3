package co.belrabex.hyperkyc.ui.barcode.models

/**
 * Taps on the scanning screen that the view model handles.
 */
sealed interface BarcodeUIEvent {
    /** The enabled Skip button was tapped: the step ends as skipped. */
    object SkipClicked : BarcodeUIEvent
}
