package co.belrabex.hyperkyc.ui.doc.capture.models

import co.belrabex.hyperkyc.CaptureErrorType
import co.belrabex.hyperkyc.DocCaptureResult

/**
 * States of the document capture camera, including barcode scanning.
 */
internal sealed class DocCameraState {

    /** Camera idle */
    object Idle : DocCameraState()

    /** Document detection is running */
    data class Detecting(val detectState: DocDetectState) : DocCameraState()

    /** Image capture in progress */
    object CapturingImage : DocCameraState()

    /** Captured image is being processed */
    object ProcessingCapture : DocCameraState()

    /** Auto-capture countdown in progress */
    data class AutoCaptureCountdown(val secondsRemaining: Int) : DocCameraState()

    /** Barcode scanning mode active */
    object BarcodeScanning : DocCameraState()

    /** Barcode detected event */
    data class BarcodeDetected(val value: String) : DocCameraState()

    /** Barcode scanning timed out */
    object BarcodeTimedOut : DocCameraState()

    /** Final capture result available */
    data class CaptureCompleted(val result: DocCaptureResult) : DocCameraState()

    /** Camera/session closed */
    object Closed : DocCameraState()

    /** Error (typed) */
    data class Error(
        val errorCode: Int,
        val type: CaptureErrorType,
        val message: String,
        val cause: Throwable? = null
    ) : DocCameraState()
}
