/*
 * Retrofit interface that POSTs a map as the body to a full URL given per call; the response body
 * is typed Unit.
 */
package co.belrabex.hyperkyc

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

@JvmSuppressWildcards
interface PayloadPostApi {
    @POST
    suspend fun postPayload(
        @Url url: String,
        @Body body: Map<String, Any>
    ): Response<Unit>
}
