/*
 * Models a camera probe's outcome as success, loading, or an error with code, type, message and
 * cause.
 */
package co.belrabex.hyperkyc

sealed interface CameraProbeResult {
    class SuccessResult : CameraProbeResult
    class LoadingResult : CameraProbeResult
    data class Error(
        val errorCode: Int,
        val type: String?,
        val message: String?,
        val cause: Throwable?
    ) : CameraProbeResult
}
