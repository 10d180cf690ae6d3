/*
 * Reports a retake outcome from the upload. It publishes a `Failed` state carrying the retake
 * message. It then passes the reason, message, captured image path, retry code and source to
 * `DocVM.showRetake`.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.DocCaptureResult
import co.belrabex.hyperkyc.CaptureOutcome
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperkyc.ui.models.NetworkUIState

/** Publishes the failed state and hands the retake details to [DocVM.showRetake]. */
internal class ReportFailureAction(
  private val vm: DocVM,
  private val result: CaptureOutcome.Retake,
  private val config: DocCaptureResult,
  private val source: DocModuleState.DocSource
) {
  operator fun invoke() {
    // The failed state is set first, so it is already current when `showRetake` runs.
    vm._pendingError.value = NetworkUIState.Failed(result.message, null)
    vm.showRetake(result.reason, result.message, config.imagePath, result.retryReasonCode, source)
  }
}
