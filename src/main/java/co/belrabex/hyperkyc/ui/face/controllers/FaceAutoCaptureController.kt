package co.belrabex.hyperkyc.ui.face.controllers

import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FaceAutoCaptureController(
    private val scope: LifecycleCoroutineScope,
    internal val timeoutMillis: Long,
    internal val onAutoCapture: suspend () -> Unit
) {

    private var autoCaptureJob: Job? = null

    /**
     * The timer starts on the first FaceDetected (or FaceDisabled, after the face-detector timeout)
     * and repeats do not restart it. Any other state cancels it, so auto-capture needs an unbroken
     * detection lasting timeoutMillis.
     */
    fun onDetectionState(state: FaceDetectState) {
        if (state is FaceDetectState.FaceDetected || state is FaceDetectState.FaceDisabled) {
            if (autoCaptureJob == null) {
                autoCaptureJob = scope.launch {
                    runAutoCaptureAfterTimeout()
                }
            }
        } else {
            autoCaptureJob?.cancel()
            autoCaptureJob = null
        }
    }
}
