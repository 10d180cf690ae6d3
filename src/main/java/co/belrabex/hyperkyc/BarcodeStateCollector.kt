package co.belrabex.hyperkyc

import androidx.lifecycle.viewModelScope
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class BarcodeStateCollector internal constructor(
    private val viewModel: BarcodeViewModel
) : FlowCollector<BarcodeCameraState?> {
    override suspend fun emit(value: BarcodeCameraState?) {
        when (value) {
            BarcodeCameraState.Scanning -> {
                // Only the first Scanning emission schedules the skip timer. Later ones are ignored
                // while cameraReady stays true.
                if (!viewModel.cameraReady) {
                    viewModel.cameraReady = true
                    // Cancels any earlier job before replacing it.
                    viewModel.scanJob?.cancel()
                    viewModel.scanJob = null
                    // Skip is shown after qrConfig's delay; cancelling scanJob stops it.
                    viewModel.scanJob = viewModel.viewModelScope.launch {
                        BarcodeStateResetJob(viewModel).run()
                    }
                }
            }

            is BarcodeCameraState.Detected -> {
                // The success response stops the camera before it reaches the host.
                BarcodeSuccessAction(viewModel, value).run()
            }

            else -> {
                if (value is BarcodeCameraState.Error) {
                    // Errors are reported only before a scan has started. Later errors are
                    // dropped.
                    if (!viewModel.scanStarted) {
                        val errorCode = value.errorCode
                        val message = value.message
                        viewModel.handleNativeResponse(
                            response = BarcodeNativeResponse(
                                errorCode = errorCode,
                                error = message
                            )
                        )
                    }
                }
            }
        }
    }
}
