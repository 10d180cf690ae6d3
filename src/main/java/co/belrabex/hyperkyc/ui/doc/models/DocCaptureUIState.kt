/*
 * Sealed set of states for the document capture screen. Stateless phases are singleton objects,
 * while data classes carry detection feedback, the capture result, error details, a scanned
 * barcode value or a countdown.
 */
package co.belrabex.hyperkyc.ui.doc.models

import co.belrabex.hyperkyc.CaptureErrorType
import co.belrabex.hyperkyc.DocCaptureResult
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState

internal sealed interface DocCaptureUIState {

    object Idle : DocCaptureUIState

    /**
     * The text defaults to an empty string, so a detect state can be shown without any message.
     */
    data class Detecting(
        val detectState: DocDetectState,
        val text: String = ""
    ) : DocCaptureUIState

    object Capturing : DocCaptureUIState

    data class CaptureCompleted(
        val result: DocCaptureResult
    ) : DocCaptureUIState

    /**
     * The cause is optional. Code, type and message are always required.
     */
    data class Error(
        val code: Int,
        val type: CaptureErrorType,
        val message: String,
        val cause: Throwable? = null
    ) : DocCaptureUIState

    /**
     * Unlike CaptureCompleted, this state carries no result.
     */
    object Completed : DocCaptureUIState

    // Barcode scanning states
    object BarcodeScanning : DocCaptureUIState

    data class BarcodeDetected(val value: String) : DocCaptureUIState

    object BarcodeTimedOut : DocCaptureUIState

    // Auto-capture countdown state
    data class AutoCaptureCountdown(val secondsRemaining: Int) : DocCaptureUIState
}
