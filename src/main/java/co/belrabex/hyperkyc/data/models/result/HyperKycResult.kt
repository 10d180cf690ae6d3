package co.belrabex.hyperkyc.data.models.result

import java.io.Serializable

/**
 * A workflow's outcome as handed back to the host: status ("error", "user_cancelled", or the
 * page's own), transaction id, the page's data, and the error code and message when it failed.
 */
data class HyperKycResult(
    val status: String,
    val transactionId: String,
    val data: Map<String, Any?>,
    val errorCode: Int?,
    val errorMessage: String?,
) : Serializable
