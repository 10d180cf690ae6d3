/*
 * Declares a Retrofit API that PUTs one log body to "{appId}/androidLogs/{filename}", relative to
 * the base URL, with caller-supplied headers.
 */
package co.belrabex.hyperkyc

import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.PUT
import retrofit2.http.Path

@JvmSuppressWildcards
interface LogUploadApi {
    @PUT("{appId}/androidLogs/{filename}")
    suspend fun uploadLog(
        @Path("appId") appId: String,
        @Path("filename") filename: String,
        @HeaderMap headers: @JvmSuppressWildcards Map<String, String>,
        @Body body: RequestBody,
    ): Response<Unit>
}
