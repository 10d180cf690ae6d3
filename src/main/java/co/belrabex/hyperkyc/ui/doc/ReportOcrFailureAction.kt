/*
 * Reports an error outcome from the upload. It picks a network-failure or generic failed UI state
 * by error code, stores the code on the VM, and emits a camera error through `DocVM.onFailure`.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.CameraResult
import co.belrabex.hyperkyc.CaptureOutcome
import co.belrabex.hyperkyc.ui.models.NetworkUIState

/**
 * Only this exact code maps to `NetworkFailure`. For example, 111 gives `NetworkFailure` and 112
 * gives `Failed` with the message.
 */
private const val CAPTURE_ERROR_CODE_NETWORK_FAILURE = 111

/** Show network-failure or generic failed on [NetworkUIState] and emit [CameraResult.CameraError]. */
internal class ReportOcrFailureAction(private val vm: DocVM, private val result: CaptureOutcome.Error) {
  operator fun invoke() {
    vm._pendingError.value =
      if (result.errorCode == CAPTURE_ERROR_CODE_NETWORK_FAILURE) {
        NetworkUIState.NetworkFailure
      } else {
        NetworkUIState.Failed(result.errorMessage, null)
      }
    // The code is stored before `onFailure`, so it can be read during that callback.
    vm.errorCode = result.errorCode
    // A null error message falls back to "OCR failed".
    vm.onFailure(CameraResult.CameraError(result.errorMessage ?: "OCR failed"))
  }
}
