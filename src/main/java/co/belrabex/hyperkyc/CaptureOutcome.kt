/*
 * Models the three ways a document capture can end: a completed result with an optional API
 * response, a retake request with its reason and message, or a numeric error.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.models.APIResponse

internal sealed class CaptureOutcome {
    data class Completed(
        val apiResponse: APIResponse?,
        val captureResult: DocCaptureResult
    ) : CaptureOutcome()

    /**
     * Reason defaults to OCR_RETAKE, so callers may pass only the message and retry code.
     */
    data class Retake(
        val reason: RetakeReason = RetakeReason.OCR_RETAKE,
        val message: String?,
        val retryReasonCode: String?
    ) : CaptureOutcome()

    data class Error(
        val errorCode: Int,
        val errorMessage: String?
    ) : CaptureOutcome()
}
