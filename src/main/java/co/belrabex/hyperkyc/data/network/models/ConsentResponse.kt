package co.belrabex.hyperkyc.data.network.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Reply of v1/saveConsentConfig; result carries the consent id and token the server issued.
 */
@Keep
data class ConsentResponse(
    @SerializedName("status")
    val status: String?,
    @SerializedName("statusCode")
    val statusCode: String?,
    @SerializedName("result")
    val result: Result?
) {
    @Keep
    data class Result(
        @SerializedName("consentId")
        val consentId: String?,
        @SerializedName("consentToken")
        val consentToken: String?
    )
}
