/*
 * Sealed set of capture failure outcomes: camera errors carry a message, timeout and attempt-limit
 * cases an attempt count, and the rest are singletons.
 */
package co.belrabex.hyperkyc

sealed class CaptureError {
    data class CameraError(val message: String = "Camera permission denied") : CaptureError()
    data class CaptureTimeout(val attempts: Int) : CaptureError()
    data class MaxAttemptsReached(val attempts: Int) : CaptureError()
    object Dismissed : CaptureError()
    object Cancelled : CaptureError()
    object Unknown : CaptureError()
}
