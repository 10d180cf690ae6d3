package co.belrabex.hyperkyc

import kotlinx.coroutines.delay

internal class BarcodeStateResetJob(
    private val owner: BarcodeViewModel
) {
    suspend fun run() {
        // If the coroutine is cancelled during this delay, scanFailed is never set.
        delay(owner.scanTimeoutMillis)
        // Only the first flag is set; the remaining fields keep their current values.
        owner.mutableUiState.value = owner.mutableUiState.value.copy(
            showSkip = true
        )
    }
}
