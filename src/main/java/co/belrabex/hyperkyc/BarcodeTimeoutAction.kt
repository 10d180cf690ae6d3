/*
 * Callback run when barcode scanning times out. It first sets the camera state to BarcodeTimedOut,
 * then returns it to detecting: Ready when the presenter has no document detector, Stub when it
 * has one.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.doc.capture.models.DocCameraState
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState

internal class BarcodeTimeoutAction(val presenter: DocCameraPresenter) : () -> Unit {
    override fun invoke() {
        presenter.cameraState.value = DocCameraState.BarcodeTimedOut
        presenter.cameraState.value = if (presenter.docDetector == null) {
            DocCameraState.Detecting(DocDetectState.Ready)
        } else {
            DocCameraState.Detecting(DocDetectState.Stub)
        }
    }
}
