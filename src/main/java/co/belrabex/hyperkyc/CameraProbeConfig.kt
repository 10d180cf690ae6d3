/*
 * Gson-mapped settings for the curve and scaler probes, where each probe defaults to its own
 * default config when omitted from the constructor.
 */
package co.belrabex.hyperkyc

import com.google.gson.annotations.SerializedName

data class CameraProbeConfig(
    @SerializedName("curveProbe")
    val curveProbe: CurveProbeConfig = CurveProbeConfig(),
    @SerializedName("scalerProbe")
    val scalerProbe: ScalerProbeConfig = ScalerProbeConfig()
) {
    // Check if any probe is enabled
    val isAnyProbeEnabled: Boolean
        get() = curveProbe.enable || scalerProbe.enable
}
