package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.CaptureData
import co.belrabex.hyperkyc.CaptureResult2
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperkyc.ui.models.NetworkUIState

/** Publishes the failed state and hands the retake details to [DocVM.showRetake]. */
class ReportFailureAction(
  private val vm: DocVM,
  private val result: CaptureResult2.Retake,
  private val config: CaptureData,
  private val source: DocModuleState.DocSource
) {
  operator fun invoke() {
    // The failed state is set before showRetake runs, so whatever it triggers already sees the
    // failure.
    vm._pendingError.value = NetworkUIState.Failed(result.message, null)
    vm.showRetake(result.reason, result.message, config.id, result.detail, source)
  }
}
