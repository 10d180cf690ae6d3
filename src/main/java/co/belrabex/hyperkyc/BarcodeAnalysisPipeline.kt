/*
 * Connects a barcode decoder to a camera session through the base session controller and publishes
 * camera state as a read-only flow that starts null. onStart checks detector availability in a
 * coroutine and startFlow launches frame collection. onError sends a hardware error to analytics
 * and publishes an Error with code 107, and onStop closes the decoder and publishes Closed.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class BarcodeAnalysisPipeline(
    session: CameraSession,
    val analyzer: BarcodeDecoder,
    scope: LifecycleCoroutineScope,
) : BaseSessionController(session, scope) {

    val mutableState = MutableStateFlow<BarcodeCameraState?>(null)
    val state: StateFlow<BarcodeCameraState?> = mutableState.asStateFlow()
    var started = false

    /** The camera session the frames come from. */
    val frameChannel: FrameSource get() = stateStore

    override fun onStart() {
        scope.launch { DetectorAvailabilityLambda(this@BarcodeAnalysisPipeline)() }
    }

    override fun startFlow() {
        // Skips the launch while the previous collector job is still active, so repeated calls
        // never run two collectors at once.
        if (job?.isActive == true) return
        job = scope.launch { FrameCollectorLambda(this@BarcodeAnalysisPipeline)(this) }
    }

    override fun onError(e: Throwable) {
        HyperKycAnalytics.trackEvent(
            eventName = "Hardware Error",
            properties =
            mutableMapOf(
                "module" to "barcode",
                "errorCode" to 107,
                "errorMessage" to (e.message ?: "Camera unavailable"),
            ),
        )
        mutableState.value =
            BarcodeCameraState.Error(
                errorCode = 107,
                message = "Camera unavailable",
                cause = e,
            )
    }

    override fun onStop() {
        analyzer.close()
        mutableState.value = BarcodeCameraState.Closed
    }
}
