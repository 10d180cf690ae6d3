/*
 * Curve probe settings read by Gson; since every parameter has a default, keys absent from the
 * JSON keep these defaults.
 */
package co.belrabex.hyperkyc

import com.google.gson.annotations.SerializedName

data class CurveProbeConfig(
    @field:SerializedName("enable")
    val enable: Boolean = false,
    @field:SerializedName("matchRatio")
    val matchRatio: Int = 90,
    @field:SerializedName("colorThreshold")
    val colorThreshold: Int = 10,
    @field:SerializedName("timeoutMs")
    val timeoutMs: Int = 5000,
)
