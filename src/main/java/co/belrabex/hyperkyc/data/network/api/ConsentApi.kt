/*
 * Retrofit interface with two suspending POST calls: one saves consent from a ConsentRequest body,
 * the other fetches the consent configuration with no body; both return the raw Response for the
 * caller to inspect.
 */
package co.belrabex.hyperkyc.data.network.api

import androidx.annotation.Keep
import co.belrabex.hyperkyc.data.network.models.ConsentConfigResponse
import co.belrabex.hyperkyc.data.network.models.ConsentRequest
import co.belrabex.hyperkyc.data.network.models.ConsentResponse
import co.belrabex.hyperkyc.data.network.models.RequestConfig
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag

@Keep
interface ConsentApi {
    @POST("v1/saveConsentConfig")
    suspend fun saveConsent(
        @Body body: ConsentRequest,
        @Tag requestConfig: RequestConfig = RequestConfig(
            timeoutSeconds = 60L,
            retryOnFailure = true
        )
    ): Response<ConsentResponse>

    @POST("v1/getConsentConfig")
    suspend fun getConsentConfig(
        @Tag requestConfig: RequestConfig = RequestConfig(
            timeoutSeconds = 60L,
            retryOnFailure = true
        )
    ): Response<ConsentConfigResponse>
}
