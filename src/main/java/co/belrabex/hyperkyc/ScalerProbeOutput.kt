/*
 * Three nullable results: whether an analyzer ran, a face was detected, and maximum digital zoom.
 */
package co.belrabex.hyperkyc

data class ScalerProbeOutput(
    val analyzerRan: Boolean?,
    val faceDetected: Boolean?,
    val maxDigitalZoom: Float?
)
