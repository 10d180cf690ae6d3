package co.belrabex.hyperkyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Document capture step configuration.
 *
 * Configures document capture settings,
 * including whether document upload is enabled, supported file types,
 * and UI display options.
 */
@Parcelize
data class DocConfig(
    /** Whether document upload is enabled. Default: false */
    val enableDocumentUpload: Boolean = false,
    /** Allowed upload file types. Default: null */
    val uploadFileTypes: List<String>? = null,
    /** Whether to show the instruction page before capture. Default: true */
    val shouldShowInstructionPage: Boolean = true,
    /** Whether to show a review screen after capture. Default: false */
    val shouldShowReviewScreen: Boolean = false,
    /** Whether to read a barcode on the document. Default: false */
    val shouldReadBarcode: Boolean = false,
    /** Whether to disable the skip button during barcode reading. Default: false */
    val disableBarcodeSkip: Boolean = false,
    /** Barcode reading timeout. Default: 5000 */
    val readBarcodeTimeout: Int = 5000,
    /** Whether to auto-capture the document. Default: false */
    val shouldAutoCapture: Boolean = false,
    /** Auto-capture duration. Default: 1000 */
    val autoCaptureDuration: Int = 1000,
    /** Whether to show the module's back button. Default: true */
    val showModuleBackButton: Boolean = true,
    /** Whether to perform assistive capture. Default: false */
    val shouldPerformAssistiveCapture: Boolean = false,
    /** Whether the step only reads the barcode, with no shutter. Default: false */
    val isBarcodeOnly: Boolean = false,
    /** Whether the capture screen hides its title and description. Default: false */
    val isTextHidden: Boolean = false,
    /** Whether the loader title is shown in the status line while uploading. Default: true */
    val showStatus: Boolean = true,
    /** The workflow's id for this configuration, for the logs. Default: null */
    val configId: String? = null,
) : Parcelable {
    /** Whether auto-capture is needed (shouldAutoCapture || shouldPerformAssistiveCapture). */
    val needsAutoCapture: Boolean
        get() = shouldAutoCapture || shouldPerformAssistiveCapture

    val allowedExtensions: List<String>? get() = uploadFileTypes
    fun shouldAllowUpload(): Boolean = enableDocumentUpload
    fun isReviewEnabled(): Boolean = shouldShowReviewScreen
    fun requiresBarcode(): Boolean = shouldReadBarcode
    fun isDetectTimerEnabled(): Boolean = needsAutoCapture
    fun detectIntervalMillis(): Long = autoCaptureDuration.toLong()
    fun hasTimeout(): Boolean = readBarcodeTimeout > 0
    fun timeoutMillis(): Long = readBarcodeTimeout.toLong()
    /** Card detection is what drives auto and assistive capture. */
    fun isCardDetectionEnabled(): Boolean = needsAutoCapture
    /** A capture that fails the card re-check can only be taken again when card detection runs. */
    fun isRetakeEnabled(): Boolean = isCardDetectionEnabled()
    fun documentName(): String = configId.orEmpty()
    fun withoutBarcode(): DocConfig = copy(shouldReadBarcode = false)
}
