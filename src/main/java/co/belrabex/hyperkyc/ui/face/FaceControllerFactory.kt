/*
 * Builds the face camera engine from a face config and a detector config, wiring the recorder,
 * detector, timers and auto-capture into one detection pipeline. All optional parts are decided by
 * config flags: each one is either built or left null. One shared event flow is created per call,
 * and both the auto-capture trigger and the pipeline emit into it. The capture timer instance is
 * shared by the pipeline and the engine, so both see the same timer.
 */
package co.belrabex.hyperkyc.ui.face

import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.BitmapProcessor
import co.belrabex.hyperkyc.CameraPreviewView
import co.belrabex.hyperkyc.CameraProbeRunner
import co.belrabex.hyperkyc.CountdownTimer
import co.belrabex.hyperkyc.FaceCaptureTimer
import co.belrabex.hyperkyc.FaceCheckDataBuilder
import co.belrabex.hyperkyc.FaceConfig
import co.belrabex.hyperkyc.FaceDetectionPipeline
import co.belrabex.hyperkyc.FaceDetectorConfig
import co.belrabex.hyperkyc.FaceMediaExtractorWrapper
import co.belrabex.hyperkyc.FrameExtractorConfig
import co.belrabex.hyperkyc.FrameRecorder
import co.belrabex.hyperkyc.ui.face.controllers.FaceAutoCaptureController
import co.belrabex.hyperkyc.ui.face.detector.FaceDetectionProcessor
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.math.roundToInt

internal class FaceControllerFactory(
    private val faceConfig: FaceConfig,
    private val detectorConfig: FaceDetectorConfig,
) {
    fun createController(
        cameraSession: CameraPreviewView,
        scope: LifecycleCoroutineScope,
        h: CameraProbeRunner?
    ): FaceCameraEngine {

        // A recorder is built only when video recording is enabled and both fps and frame count
        // are positive; otherwise it is null.
        val frameRecorder = if (faceConfig.shouldRecordVideo) {
            val fps = faceConfig.fps
            val totalFrames = faceConfig.numberOfFrames
            if (fps > 0 && totalFrames > 0) {
                // The buffer is frame count divided by fps, times 8, rounded, at least 1 and then
                // capped at 40. For example, 30 frames at 15 fps gives 16, 300 frames at 10 fps
                // gives 240 and is capped to 40, and 1 frame at 30 fps rounds to 0 and is raised
                // to 1.
                val buffer = (totalFrames / fps.toDouble() * 8).roundToInt().coerceAtLeast(1)
                FrameRecorder(FrameExtractorConfig(AppContext.appCtx.filesDir, minOf(40, buffer)))
            } else null
        } else null

        // No replay or buffer is passed, so emit suspends until current subscribers receive the
        // event, and an event emitted with no subscriber is dropped.
        val flow = MutableSharedFlow<FaceFlowEvent>()
        val detector = FaceDetectionProcessor(detectorConfig).apply {
            setMode(faceConfig.isDefaultCameraBack)
        }
        val bitmapProcessor = BitmapProcessor()
        // Without a recorder the Empty extractor is used, so the pipeline always gets a non-null
        // extractor.
        val mediaExtractor = frameRecorder?.let(::FaceMediaExtractorWrapper)
            ?: FaceMediaExtractorWrapper.Empty
        val checkDataBuilder = FaceCheckDataBuilder(faceConfig)
        // Auto-capture exists only when it is enabled and has a positive duration, and it fires by
        // emitting CaptureAutoTriggered into the same flow the pipeline uses.
        val autoCaptureController = if (faceConfig.shouldAutoCapture && faceConfig.autoCaptureDuration > 0) {
            FaceAutoCaptureController(
                scope,
                faceConfig.autoCaptureDuration.toLong(),
                AutoTriggerEmitter(flow)::emit
            )
        } else null
        // A timer is built only when a detector timeout is configured. The same instance goes to
        // the pipeline as captureState and to the engine.
        val captureTimer = faceConfig.faceDetectorTimeout?.let {
            FaceCaptureTimer(scope, it, faceConfig)
        }
        // The camera level is passed as the fixed "UNKNOWN", and the optional probe runner is
        // passed through as the frame source.
        val processor = FaceDetectionPipeline(
            detector = detector,
            injectionGuard = bitmapProcessor,
            mediaExtractor = mediaExtractor,
            captureProcessor = checkDataBuilder,
            faceController = autoCaptureController,
            captureState = captureTimer,
            cameraLevel = "UNKNOWN",
            events = flow,
            frameSource = h
        )
        // The countdown timer is null unless a capture timeout is configured.
        val controller = FaceCameraEngine(
            cameraSession,
            processor,
            scope,
            captureTimer,
            faceConfig.captureTimeout?.let { CountdownTimer(scope, it) },
            faceConfig,
        )
        return controller

    }


}
