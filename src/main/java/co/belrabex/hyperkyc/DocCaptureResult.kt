package co.belrabex.hyperkyc

internal data class DocCaptureResult(
    val imagePath: String,
    val isDocPresent: Boolean = true,
    val capturedTimestamp: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null
)
