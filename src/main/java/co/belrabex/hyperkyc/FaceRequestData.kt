package co.belrabex.hyperkyc

/**
 * Headers and body parameters of a face request.
 */
data class FaceRequestData(
    val headers: Map<String, String>,
    val bodyParams: Map<String, String>
)
