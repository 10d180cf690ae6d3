/*
 * Reacts to each barcode camera state by changing fields on the shared BarcodeViewModel and
 * reporting results to the web page. Scanning arms a timer once per camera session. Detected sends
 * the decoded value. Error is forwarded only before a scan has started. The `scanJob` slot holds
 * at most one pending timer, so each new launch cancels the previous one first. Every other state
 * is ignored.
 */
package co.belrabex.hyperkyc

import androidx.lifecycle.viewModelScope
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class BarcodeStateCollector internal constructor(
    private val viewModel: BarcodeViewModel
) : FlowCollector<BarcodeCameraState> {
    override suspend fun emit(value: BarcodeCameraState) {
        when (value) {
            BarcodeCameraState.Scanning -> {
                // The `cameraReady` flag ensures that only the first Scanning emission arms the
                // timers; repeated Scanning frames fall through.
                if (!viewModel.cameraReady) {
                    viewModel.cameraReady = true
                    viewModel.scanJob?.cancel()
                    viewModel.scanJob = null
                    // The first job waits 500 ms. If scanning still hasn't started in continuous
                    // mode, it swaps itself for a second job that moves the camera back to Idle
                    // after another 5000 ms, about 5.5 s after readiness in total.
                    viewModel.scanJob = viewModel.viewModelScope.launch {
                        delay(500L)
                        if (!viewModel.scanStarted && viewModel.continuousScan) {
                            viewModel.scanJob?.cancel()
                            viewModel.scanJob = null
                            viewModel.scanJob = viewModel.viewModelScope.launch {
                                delay(5000L)
                                viewModel.barcodeState = viewModel.barcodeState.copy(
                                    cameraState = BarcodeCameraState.Idle
                                )
                            }
                        }
                    }
                }
            }

            is BarcodeCameraState.Detected -> {
                // The work runs in viewModelScope so the 200 ms delay doesn't suspend the flow
                // collector.
                viewModel.viewModelScope.launch {
                    if (viewModel.continuousScan) {
                        // In continuous mode, the short pause comes before the state is marked
                        // stopped and the camera source is halted; only then is the result sent.
                        delay(200L)
                        viewModel.barcodeState = viewModel.barcodeState.copy(scanStopped = true)
                        viewModel.cameraSource?.stop()
                    }
                    // The web page receives a success JSON with the detection's transaction id and
                    // the barcode's raw value.
                    viewModel.webCoreManager.sendBarcodeMessageToWebPage(
                        BarcodeNativeResponse(
                            transactionId = value.transactionId,
                            data = value.result.rawValue,
                            isSuccess = true
                        ).toJson()
                    )
                }
            }

            else -> {
                if (value is BarcodeCameraState.Error) {
                    // Once a scan has started, errors are dropped here instead of being turned
                    // into a native error response.
                    if (!viewModel.scanStarted) {
                        val errorCode = value.errorCode
                        val message = value.message
                        viewModel.handleNativeResponse(
                            nativeResponse = BarcodeNativeResponse(
                                errorCode = errorCode,
                                message = message
                            )
                        )
                    }
                }
            }
        }
    }
}
