package co.belrabex.hyperkyc.ui.face.controllers

import kotlinx.coroutines.delay

/**
 * Waits [timeoutMillis], then triggers the auto capture.
 */
internal suspend fun FaceAutoCaptureController.runAutoCaptureAfterTimeout() {
    // If the coroutine is cancelled during this wait, onAutoCapture never runs.
    delay(timeoutMillis)
    onAutoCapture()
}
