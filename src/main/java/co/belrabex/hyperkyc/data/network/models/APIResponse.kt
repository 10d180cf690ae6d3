/*
 * Holds an HTTP exchange as nullable text fields and status, each defaulting to null.
 */
package co.belrabex.hyperkyc.data.network.models

import androidx.annotation.Keep

@Keep
data class APIResponse(
    val responseBody: String? = null,

    val responseHeaders: String? = null,

    val errorBody: String? = null,

    val statusCode: Int? = null,

    val statusMessage: String? = null
)
