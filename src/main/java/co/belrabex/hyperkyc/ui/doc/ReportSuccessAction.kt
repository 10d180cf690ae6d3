package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.CaptureOutcome
import co.belrabex.hyperkyc.ui.models.NetworkUIState

/** Publishes the success state and passes the result to [DocVM.onSuccess]. */
internal class ReportSuccessAction(private val vm: DocVM, private val result: CaptureOutcome.Completed) {
  operator fun invoke() {
    // The success state is published before onSuccess runs, so its handlers see the result data.
    vm._pendingError.value = NetworkUIState.Success(result.apiResponse)
    vm.onSuccess(result)
  }
}
