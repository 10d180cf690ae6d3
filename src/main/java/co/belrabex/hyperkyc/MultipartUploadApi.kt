/*
 * Retrofit interface for a multipart POST to a URL given on each call, with per-call headers. The
 * body holds the required image part, optional iris and frames parts and a map of form fields.
 * SecurePolicy, RequestConfig and SignatureFiles go as request tags, which OkHttp interceptors can
 * read but which are not sent.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.models.RequestConfig
import co.belrabex.hyperkyc.data.network.models.SecurePolicy
import co.belrabex.hyperkyc.data.network.models.SignatureFiles
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Tag
import retrofit2.http.Url

interface MultipartUploadApi {
    /**
     * Retrofit leaves a null iris or frames part out of the body.
     */
    @Multipart
    @POST
    suspend fun uploadMedia(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Part image: MultipartBody.Part,
        @Part iris: MultipartBody.Part?,
        @Part frames: MultipartBody.Part?,
        @PartMap formFields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Tag policy: SecurePolicy,
        @Tag requestConfig: RequestConfig,
        @Tag signatureFiles: SignatureFiles
    ): Response<ResponseBody>

    companion object
}
