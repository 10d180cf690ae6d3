/*
 * Helpers that bring outside data into one form. A camera id string becomes lowercase, with
 * underscores and a single trailing "-cameraX". A Retrofit Response is flattened into an
 * APIResponse holding the body text, the headers as a JSON string, the status code and the
 * message.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.models.APIResponse
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import java.util.Locale

/**
 * Normalize cameraX id with or without suffix and convert '-' to '_'.
 * Example:
 *   "tahoma-ultra" -> "tahoma_ultra-cameraX"
 *   "tahoma_ultra-cameraX" -> "tahoma_ultra-cameraX"
 *   "TAHOMA-Ultra-CameraX" -> "tahoma_ultra-cameraX"
 */
internal fun normalizeCameraXId(input: String): String {
    val trimmed = input.trim()
    val withoutSuffix = trimmed.replace(Regex("[-_]cameraX$", RegexOption.IGNORE_CASE), "")
    // Locale.ROOT keeps lowercasing the same on every device locale, for example a Turkish one.
    val normalized = withoutSuffix.replace('-', '_').lowercase(Locale.ROOT)
    return "$normalized-cameraX"
}

/**
 * Headers go into a JSONObject by name, so when a header name repeats, put overwrites it and the
 * last value wins.
 */
internal fun Response<*>.toApiResponse(): APIResponse {
    val headersJson = JSONObject().apply {
        headers().forEach { (name, value) ->
            put(name, value)
        }
    }.toString()

    // The success body is used first and the error body only when it is null. Reading it with
    // string() consumes the stream, and blank text becomes null.
    val body = ((body() as ResponseBody?) ?: errorBody())?.string()?.takeIf { it.isNotBlank() }
    return APIResponse(
        responseBody = body,
        responseHeaders = headersJson,
        statusCode = code(),
        statusMessage = message()
    )
}
