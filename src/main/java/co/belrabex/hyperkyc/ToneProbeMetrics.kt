/*
 * Groups four nullable Long timings, one per tone-probe step, compared by value.
 */
package co.belrabex.hyperkyc

data class ToneProbeMetrics(
    val timeTakenToApplyForceBlack: Long?,
    val timeTakenToGetToneMapFrame: Long?,
    val timeTakenToResetForceBlack: Long?,
    val timeTakenToCheckUniformFrame: Long?
)
