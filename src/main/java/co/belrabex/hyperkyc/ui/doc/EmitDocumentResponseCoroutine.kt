package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.webCore.models.DocumentNativeResponse

/**
 * Helper function to emit document response
 */
internal suspend fun emitDocumentResponse(
    viewModel: DocVM,
    response: DocumentNativeResponse
) {
    // The response is passed on unchanged; callers need a coroutine here.
    viewModel._events.emit(response)
}
