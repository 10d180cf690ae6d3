package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.ui.models.WorkflowUIState

/** Hands the WebView UI state to the activity. */
internal suspend fun HKWebCoreActivity.WebViewStateHandler(view: WorkflowUIState.WebView) {
    // Thin wrapper that adds no logic of its own.
    handleWebView(view)
}
