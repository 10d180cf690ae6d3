/*
 * Passes each emitted capture state, in order, to renderCaptureState.
 */
package co.belrabex.hyperkyc.ui.doc.views

internal suspend fun DocCaptureView.observeCaptureState() {
    viewModel.captureStateFlow.collect { state ->
        renderCaptureState(state)
    }
}
