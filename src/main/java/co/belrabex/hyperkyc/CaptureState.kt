/*
 * Models the three outcomes of a face capture flow as a closed set of states: completion with the
 * capture result plus an optional API response and request data, a retake carrying an ApiError
 * reason, or a terminal error with a numeric code.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.models.APIResponse

internal sealed class CaptureState {
    // Flow completed
    data class Completed(
        val apiResponse: APIResponse?,
        val captureResult: FaceCaptureResult,
        val requestData: FaceRequestData?
    ) : CaptureState()

    // User needs to retake
    data class Retake(
        val reason: ApiError,
        val message: String?,
        val retryReasonCode: String?
    ) : CaptureState() {
        // Convenience constructor for user-initiated retake
        constructor(message: String?, retryReasonCode: String?) :
                this(ApiError.USER_INITIATED, message, retryReasonCode)
    }

    // Not Completed
    data class Error(
        val errorCode: Int,
        val errorMessage: String?
    ) : CaptureState()
}
