/*
 * Per-frame scaler outcome: whether a face was found and detection time in milliseconds, either
 * possibly null.
 */
package co.belrabex.hyperkyc

data class ScalerFrameResult(
    val faceDetected: Boolean?,
    val faceDetectionTimeMs: Long?
)
