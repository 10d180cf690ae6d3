/*
 * Pairs a probe output with metrics that may be null.
 */
package co.belrabex.hyperkyc

data class ScalerProbeResult(
    val scalerProbeOutput: ScalerProbeOutput,
    val scalerProbeMetrics: ScalerProbeMetrics?
)
