package co.belrabex.hyperkyc

/** Result of the tone-curve probe (CameraProbeRunner.runImageProbe): its output and step timings. */
data class ToneProbeResult(
    val toneProbeOutput: ToneProbeOutput,
    val toneProbeMetrics: ToneProbeMetrics?
)
