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
) : Parcelable {
    /** Whether auto-capture is needed (shouldAutoCapture || shouldPerformAssistiveCapture). */
    val needsAutoCapture: Boolean
        get() = shouldAutoCapture || shouldPerformAssistiveCapture
}
