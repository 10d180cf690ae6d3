/*
 * Runs the back camera for document capture and turns the presenter's camera states into UI
 * states. On construction it builds an optional card detection processor and a bitmap cropper
 * sized to the preview container and cutout. It wraps them in a DocCameraPresenter over the shared
 * cameraHost and scope, then starts collecting the presenter's cameraStateFlow. startCamera binds
 * cameraHost with cameraConfig before the base start, getCameraSource returns the presenter, and
 * releaseCamera suspends on AwaitCameraReady.
 */
package co.belrabex.hyperkyc.ui.doc.controllers

import android.content.Context
import android.graphics.RectF
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleOwner

import co.belrabex.hyperkyc.BitmapCropper
import co.belrabex.hyperkyc.BaseSessionController
import co.belrabex.hyperkyc.CameraConfig
import co.belrabex.hyperkyc.CardDetectionProcessor
import co.belrabex.hyperkyc.DocCameraPresenter
import co.belrabex.hyperkyc.DocConfig
import co.belrabex.hyperkyc.LensFacing
import co.belrabex.hyperkyc.camera.core.BaseCameraController
import co.belrabex.hyperkyc.ui.doc.capture.models.DocCameraState
import co.belrabex.hyperkyc.ui.doc.models.DocCaptureUIState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class DocCameraController(
    lifecycleOwner: LifecycleOwner,
    previewContainer: FrameLayout,
    docConfig: DocConfig,
    context: Context,
    cutoutRect: RectF,
) : BaseCameraController(lifecycleOwner, previewContainer) {

    /**
     * This is assigned once in init, and getCameraSource returns it as the session controller.
     */
    internal val docProcessor: DocCameraPresenter

    /**
     * The UI state starts at Idle and is written only in observeDocCameraState; callers read it
     * through uiStateFlow.
     */
    private val _uiState = MutableStateFlow<DocCaptureUIState>(DocCaptureUIState.Idle)
    val uiStateFlow = _uiState.asStateFlow()
    /**
     * useCardDetection and the processor created in init both come from isCardDetectionEnabled, so
     * they agree only if that call returns the same value both times.
     */
    val cameraConfig = CameraConfig(
        lensFacing = LensFacing.BACK,
        autoFocusEnabled = true,
        windowLayout = null,
        useCardDetection = docConfig.isCardDetectionEnabled()
    )

    /**
     * Property initialisers run before this block, so _uiState already exists when
     * observeDocCameraState starts collecting.
     */
    init {
        // Card detection is only set up when the document config asks for it
        val cardDetectionProcessor = if (docConfig.isCardDetectionEnabled()) {
            // The container must already be measured, because its width and height are read once
            // here and are 0 before layout.
            CardDetectionProcessor(
                context,
                cutoutRect,
                previewContainer.width,
                previewContainer.height
            )
        } else {
            null
        }

        // The cropper gets the same dimensions and cutout; its processor is null when card
        // detection is off.
        val bitmapCropper = BitmapCropper(
            previewContainer.width,
            previewContainer.height,
            cutoutRect,
            cardDetectionProcessor
        )

        // The presenter must exist before observeDocCameraState runs, because that method reads
        // its cameraStateFlow.
        docProcessor = DocCameraPresenter(cameraHost, scope, docConfig, bitmapCropper, cardDetectionProcessor)
        observeDocCameraState()
    }

    override fun startCamera() {
        // Binding happens first, so the host already has the lifecycle owner and config when the
        // base start runs.
        cameraHost.bind(lifecycleOwner, cameraConfig)
        super.startCamera()
    }

    /**
     * Closes the camera and suspends until the presenter reports it closed (or failed).
     */
    suspend fun releaseCamera(): Unit = suspendCancellableCoroutine { continuation ->

        val job = scope.launch {
            // AwaitCameraReady is given this controller and the continuation and then invoked, so
            // resuming the caller is left to it.
            AwaitCameraReady(this@DocCameraController, continuation)()
        }

        // If the caller is cancelled, the launched job is cancelled too and stops waiting.
        continuation.invokeOnCancellation {
            job.cancel()
        }
    }

    override fun getCameraSource(): BaseSessionController {
        return docProcessor
    }

    fun observeDocCameraState() {
        // The collection runs as long as scope is active. Each presenter state replaces the single
        // StateFlow value, so slow collectors see only the latest one.
        scope.launch {
            docProcessor.cameraStateFlow.collect { state ->
                when (state) {
                    DocCameraState.Idle -> _uiState.value = DocCaptureUIState.Idle

                    DocCameraState.BarcodeScanning -> _uiState.value =
                        DocCaptureUIState.BarcodeScanning

                    is DocCameraState.BarcodeDetected -> _uiState.value =
                        DocCaptureUIState.BarcodeDetected(state.value)

                    DocCameraState.BarcodeTimedOut -> _uiState.value =
                        DocCaptureUIState.BarcodeTimedOut

                    is DocCameraState.Detecting -> _uiState.value =
                        DocCaptureUIState.Detecting(state.detectState)

                    is DocCameraState.AutoCaptureCountdown -> _uiState.value =
                        DocCaptureUIState.AutoCaptureCountdown(state.secondsRemaining)

                    // CapturingImage and ProcessingCapture both become Capturing, so the UI cannot
                    // tell them apart.
                    DocCameraState.CapturingImage, DocCameraState.ProcessingCapture -> _uiState.value =
                        DocCaptureUIState.Capturing

                    is DocCameraState.CaptureCompleted -> _uiState.value =
                        DocCaptureUIState.CaptureCompleted(state.result)

                    // Closed is reported to the UI as Completed.
                    DocCameraState.Closed -> _uiState.value = DocCaptureUIState.Completed

                    is DocCameraState.Error -> {
                        // The error code, type, message and cause are copied across field by
                        // field.
                        _uiState.value = DocCaptureUIState.Error(
                            code = state.errorCode,
                            type = state.type,
                            message = state.message,
                            cause = state.cause
                        )
                    }

                }

            }
        }

    }

}
