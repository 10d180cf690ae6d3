/*
 * Gson model of the consent-configuration reply: a status envelope whose result holds an enabled
 * flag and an optional Config with scope, purpose, a Tenure window and privacy-policy text.
 */
package co.belrabex.hyperkyc.data.network.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ConsentConfigResponse(
    @SerializedName("status")
    val status: String?,
    @SerializedName("statusCode")
    val statusCode: String?,
    @SerializedName("result")
    val result: Result?
) {
    @Keep
    data class Result(
        @SerializedName("isEnabled")
        val isEnabled: Boolean,
        @SerializedName("consentConfig")
        val consentConfig: Config?
    )

    /**
     * Gson fills fields by reflection, so these non-null Kotlin types can still hold null when the
     * JSON omits them.
     */
    @Keep
    data class Config(
        @SerializedName("scope")
        val scope: List<String>,
        @SerializedName("purpose")
        val purpose: List<String>,
        @SerializedName("tenure")
        val tenure: Tenure,
        @SerializedName("privacyPolicy")
        val privacyPolicy: String
    )

    @Keep
    data class Tenure(
        @SerializedName("startTime")
        val startTime: String?,
        @SerializedName("endTime")
        val endTime: String?
    )
}
