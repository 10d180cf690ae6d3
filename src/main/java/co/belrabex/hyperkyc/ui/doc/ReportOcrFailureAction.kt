package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.CameraResult
import co.belrabex.hyperkyc.CaptureResult2
import co.belrabex.hyperkyc.ui.models.NetworkUIState

/**
 * Only this code shows the network-failure state; any other code shows a generic failure.
 */
private const val CAPTURE_ERROR_CODE_NETWORK_FAILURE = 111

/** Show network-failure or generic failed on [NetworkUIState] and emit [CameraResult.CameraError]. */
class ReportOcrFailureAction(private val vm: DocVM, private val result: CaptureResult2.Error) {
  operator fun invoke() {
    vm._pendingError.value =
      if (result.code == CAPTURE_ERROR_CODE_NETWORK_FAILURE) {
        NetworkUIState.NetworkFailure
      } else {
        NetworkUIState.Failed(result.message, null)
      }
    // A null message falls back to a fixed text for the camera error.
    vm.onFailure(CameraResult.CameraError(result.message ?: "OCR failed"))
  }
}
