package co.belrabex.hyperkyc.ui.face.controllers

import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FaceAutoCaptureController(
    private val scope: LifecycleCoroutineScope,
    private val timeoutMillis: Long,
    private val onAutoCapture: suspend () -> Unit
) {

    private var autoCaptureJob: Job? = null

    /**
     * The timer starts on the first FaceDetected and repeats do not restart it. Any other state
     * cancels it, so auto-capture needs an unbroken detection lasting timeoutMillis.
     */
    fun onDetectionState(state: FaceDetectState) {
        if (state is FaceDetectState.FaceDetected) {
            if (autoCaptureJob == null) {
                autoCaptureJob = scope.launch {
                    delay(timeoutMillis)
                    onAutoCapture()
                }
            }
        } else {
            autoCaptureJob?.cancel()
            autoCaptureJob = null
        }
    }
}
