package co.belrabex.hyperkyc.webCore.ui

import co.belrabex.hyperkyc.ui.models.WorkflowUIState

/** Hands the NFC reader UI state to the activity. */
internal suspend fun HKWebCoreActivity.NfcStateHandler(reader: WorkflowUIState.NFCReader) {
    // Thin wrapper that adds no logic of its own.
    handleNfcReader(reader)
}
