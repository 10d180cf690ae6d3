/*
 * Shows a detected barcode for a short time by setting the presenter's camera state to
 * BarcodeDetected. After 500 ms it puts the state back to Detecting, and the detect state it uses
 * depends on whether a document detector is present.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.capture.models.DocCameraState
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState
import kotlinx.coroutines.delay

// ─────────────────────────────────────────────────────────────────
// Barcode Detection Action
// ─────────────────────────────────────────────────────────────────

internal class BarcodeDetectedAction(private val viewModel: DocCameraPresenter) {

    suspend operator fun invoke(barcodeData: String) {
        // Set state to BARCODE_DETECTED first
        viewModel.cameraState.value = DocCameraState.BarcodeDetected(barcodeData)

        // After brief display, resume detection
        delay(500)
        // If a document detector exists, detection resumes in the Stub state; if not, it resumes
        // as Ready.
        if (viewModel.docDetector != null) {
            viewModel.cameraState.value = DocCameraState.Detecting(DocDetectState.Stub)
        } else {
            viewModel.cameraState.value = DocCameraState.Detecting(DocDetectState.Ready)
        }
    }
}
