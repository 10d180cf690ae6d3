/*
 * Declares a Retrofit endpoint that posts a session check with caller-supplied headers and a raw
 * body.
 */
package co.belrabex.hyperkyc

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface SessionApi {
    /**
     * The relative path resolves against the Retrofit base URL, and the raw Response lets callers
     * inspect status codes.
     */
    @POST("v2/check-session")
    suspend fun checkSession(
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>
}
