/*
 * Collects camera frames and decodes them into a barcode result, publishing the first outcome to
 * the pipeline's state. pipeline.started latches after the first Detected or Error, so every later
 * frame is released without decoding, and each path through collectScan releases the frame exactly
 * once.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState
import kotlinx.coroutines.flow.FlowCollector

internal class BarcodeScanCollector(private val pipeline: BarcodeAnalysisPipeline) : FlowCollector<CameraFrame> {
    override suspend fun emit(value: CameraFrame) {
        collectScan(value)
    }

    private suspend fun collectScan(frame: CameraFrame) {
        // Frames are scanned only in Scanning, i.e. once the detector check has passed; earlier
        // ones are released undecoded, so the check's verdict comes first.
        if (pipeline.mutableState.value != BarcodeCameraState.Scanning) {
            frame.release()
            return
        }
        // Latch already set, meaning a result or an error was published earlier.
        if (pipeline.started) {
            frame.release()
            return
        }

        try {
            val result = pipeline.analyzer.decodeFrameAsync(frame)
            // A null result leaves the state at Scanning, so the next frame is tried. The latch is
            // checked again so a result arriving after it is set is dropped.
            if (!pipeline.started && result != null) {
                pipeline.started = true
                val barcodeScanResult = result
                pipeline.mutableState.value = BarcodeCameraState.Detected(barcodeScanResult)
            }
        } catch (throwable: Throwable) {
            // A decode failure publishes error 109 only once, under the same latch as a detection.
            if (!pipeline.started) {
                pipeline.started = true
                pipeline.mutableState.value = BarcodeCameraState.Error(
                    errorCode = 109,
                    message = "Unable to scan QR Code. Please try again.",
                    cause = throwable
                )
            }
        } finally {
            frame.release()
        }
    }
}
