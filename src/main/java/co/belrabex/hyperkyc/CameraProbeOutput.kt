/*
 * Pairs optional scaler and tone probe outputs; either may be null.
 */
package co.belrabex.hyperkyc

data class CameraProbeOutput(
    val scalerProbeOutput: ScalerProbeOutput?,
    val toneProbeOutput: ToneProbeOutput?,
)
