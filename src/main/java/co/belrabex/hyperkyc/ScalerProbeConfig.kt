/*
 * Gson-mapped probe settings. It is disabled by default, with a 5.0 minimum zoom and a 5000 ms
 * timeout.
 */
package co.belrabex.hyperkyc

import com.google.gson.annotations.SerializedName

data class ScalerProbeConfig(
    @SerializedName("enable")
    val enable: Boolean = false,

    @SerializedName("minZoomToProbe")
    val minZoomToProbe: Float = 5.0f,

    @SerializedName("timeoutMs")
    val timeoutMs: Int = 5000,
)
