package co.belrabex.hyperkyc

internal data class DocCaptureResult(
    val imagePath: String,
    val isDocPresent: Boolean = true,
    val capturedTimestamp: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null
) {
    /** What the step's response reports about the captured file, besides its location. */
    val metadata: Map<String, Any>
        get() = mapOf("isDocPresent" to isDocPresent, "capturedTimestamp" to capturedTimestamp)
}
