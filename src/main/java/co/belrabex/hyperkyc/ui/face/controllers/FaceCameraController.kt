/*
 * Builds the face camera: it picks the lens and zoom from the face settings and creates the
 * capture engine through a factory, adding a camera probe runner when remote config enables one.
 * It then maps the engine's camera states onto a UI state flow. The init block has to set
 * `cameraSettings` and `engine` before it registers the level listener and starts observing,
 * because both of those read `engine`. `startCamera` binds the camera host with those settings
 * before the base class starts the camera, and `awaitCapture` lets a caller suspend until a
 * capture finishes.
 */
package co.belrabex.hyperkyc.ui.face.controllers

import android.app.Application
import android.os.Build
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BaseSessionController
import co.belrabex.hyperkyc.CameraConfig
import co.belrabex.hyperkyc.CameraProbeRunner
import co.belrabex.hyperkyc.FaceConfig
import co.belrabex.hyperkyc.FaceDetectorConfig
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.LensFacing
import co.belrabex.hyperkyc.LogHelper
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.camera.core.BaseCameraController
import co.belrabex.hyperkyc.ui.face.FaceCameraEngine
import co.belrabex.hyperkyc.ui.face.FaceControllerFactory
import co.belrabex.hyperkyc.ui.face.capture.models.FaceCameraState
import co.belrabex.hyperkyc.ui.face.models.FaceCaptureUIState
import co.belrabex.hyperlogger.HyperLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import org.koin.core.Koin
import org.koin.core.component.inject

/**
 * Supplies `engine` to the base class as its camera source, and resolves its Koin injections
 * through `KoinInstance.koin`.
 */
internal class FaceCameraController(
    lifecycleOwner: LifecycleOwner,
    previewContainer: FrameLayout,
    faceConfig: FaceConfig,
    detectorConfig: FaceDetectorConfig
) : BaseCameraController(lifecycleOwner, previewContainer), KoinComponentHolder {

    /**
     * Assigned once in init, using the base class's `cameraHost` and `scope` plus the optional
     * probe runner.
     */
    val engine: FaceCameraEngine
    /**
     * Read only in `startCamera`, where it is bound to the camera host.
     */
    private val cameraSettings: CameraConfig
    /**
     * Lazily injected, so it is first resolved when init reads `remoteConfig` and therefore
     * depends on `getKoin`.
     */
    private val cameraConfig by inject<FeatureConfig>()

    // Initial value is Idle
    private val _uiStates = MutableStateFlow<FaceCaptureUIState>(FaceCaptureUIState.Idle)
    /**
     * Read-only view of the UI state. Being a StateFlow, it holds only the latest value, so a slow
     * collector can miss intermediate states.
     */
    val uiState = _uiStates.asStateFlow()

    init {
        // A true `isDefaultCameraBack` selects BACK; any other value selects FRONT.
        val lensFacing =
            if (faceConfig.isDefaultCameraBack) LensFacing.BACK else LensFacing.FRONT
        cameraSettings = CameraConfig(
            lensFacing = lensFacing,
            zoomRatio = faceConfig.zoomByDefault
        )

        val controllerFactory = FaceControllerFactory(faceConfig, detectorConfig)

        // When null, the first log branch runs and no probe runner is created.
        val probeConfig = cameraConfig.remoteConfig.cameraProbeConfig
        // Debug log of the camera probe configuration
        if (probeConfig == null) {
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // Takes the simple class name from the first stack trace element, falling back to the
            // canonical name and then "N/A".
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: FaceCameraController::class.java.canonicalName ?: "N/A"
            // Any match of the anonymous-class pattern is removed from the tag.
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Below API 26, Android log tags are limited to 23 characters, so a 30-character tag
            // is cut to its first 23.
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            // In this branch the builder is empty and the tag is passed as its own argument.
            if (!LogHelper.logWithStatus(
                    builder,
                    tag,
                    " - 403438991cc71964b773fd5540ca008ba6889af1441b1e0a6aa892849dff9f21 ",
                    logger,
                    level
                )
            ) {
                // The logger did not take the message; only the SDK's own app logs it itself
                val packageName = runCatching {
                    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                        .invoke(null) as Application).packageName
                }.getOrDefault("")
                // The package name is looked up by reflection inside runCatching, so a failed
                // lookup does not throw here.
                if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                    var fallbackTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className?.substringAfterLast('.')
                        ?: FaceCameraController::class.java.canonicalName ?: "N/A"
                    val fallbackMatcher = ClassNamePatterns.anonymousClass.matcher(fallbackTag)
                    if (fallbackMatcher.find()) {
                        fallbackTag = fallbackMatcher.replaceAll("")
                    }
                    if (fallbackTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        fallbackTag = fallbackTag.substring(0, 23)
                    }
                }
            }
        } else {
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: FaceCameraController::class.java.canonicalName ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            // Unlike the null branch, the tag and " - " are put into the builder before the call.
            val prefixed = builder.append(tag).append(" - ")
            // The message joins `curveProbe` and `scalerProbe` between fixed text segments.
            val message = "832deb510ebc98c747e2116dcfafff5c3d0bdeb8336a26939193d62fa6438d8a" +
                probeConfig.curveProbe.toString() +
                "6a49fda4315cb2d2b0e6f07ab2f073e6165f4a9643e5f24118c9cc7c5be40e2f" +
                probeConfig.scalerProbe.toString()
            if (!LogHelper.logWithStatus(prefixed, message, " ", logger, level)) {
                // The logger did not take the message; only the SDK's own app logs it itself
                val packageName = runCatching {
                    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                        .invoke(null) as Application).packageName
                }.getOrDefault("")
                if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                    var fallbackTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className?.substringAfterLast('.')
                        ?: FaceCameraController::class.java.canonicalName ?: "N/A"
                    val fallbackMatcher = ClassNamePatterns.anonymousClass.matcher(fallbackTag)
                    if (fallbackMatcher.find()) {
                        fallbackTag = fallbackMatcher.replaceAll("")
                    }
                    if (fallbackTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        fallbackTag = fallbackTag.substring(0, 23)
                    }
                    probeConfig.curveProbe.toString()
                    probeConfig.scalerProbe.toString()
                }
            }
        }

        // A runner exists only when a probe config is present and `isAnyProbeEnabled` is true;
        // otherwise null is passed as `h`.
        val probeHolder = probeConfig
            ?.takeIf { it.isAnyProbeEnabled }
            ?.let { CameraProbeRunner(cameraHost, it, scope) }

        engine = controllerFactory.createController(
            cameraSession = cameraHost,
            scope = scope,
            h = probeHolder
        )
        // Each reported level is written to both the analytics value and the pipeline so the two
        // stay in step.
        setLevelListener { level ->
            engine.analytics.value.cameraLevel = level
            engine.pipeline.cameraLevel = level
        }
        // Starts collecting in `scope` as soon as the controller is built, so states emitted
        // before `startCamera` are mapped too.
        observeFaceCameraState()
    }

    /**
     * The base class drives the engine through this.
     */
    override fun getCameraSource(): BaseSessionController = engine

    override fun startCamera() {
        // Lens and zoom are bound before the base class starts the camera.
        cameraHost.bind(lifecycleOwner, cameraSettings)
        super.startCamera()
    }

    /**
     * Backs the `inject` delegate used for `cameraConfig`.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    /**
     * Launches a `CameraReadyWaiter` in `scope` and hands it the continuation, so the result is
     * whatever that waiter resumes with. If the caller is cancelled, the launched job is cancelled
     * through `JobCancellationHandler`.
     */
    suspend fun awaitCapture(): Result<Unit> = suspendCancellableCoroutine { cont ->
        val job = scope.launch {
            CameraReadyWaiter(this@FaceCameraController, cont).run()
        }
        cont.invokeOnCancellation(JobCancellationHandler(job))
    }

    /**
     * States arrive one at a time; null values are dropped before mapping.
     */
    fun observeFaceCameraState() {
        scope.launch {
            engine.cameraStateFlow.filterNotNull().collect { state ->
                when (state) {
                    is FaceCameraState.Detecting -> _uiStates.value =
                        FaceCaptureUIState.Detecting(state.state)

                    is FaceCameraState.CaptureCompleted -> _uiStates.value =
                        FaceCaptureUIState.CaptureCompleted(state.result)

                    is FaceCameraState.Error -> _uiStates.value = FaceCaptureUIState.Error(
                        code = state.errorCode,
                        message = state.message,
                        type = state.type,
                        cause = state.cause
                    )

                    // A capture timeout becomes TimedOut, and Closed becomes Completed.
                    FaceCameraState.CaptureTimedOut -> _uiStates.value =
                        FaceCaptureUIState.TimedOut

                    FaceCameraState.Closed -> _uiStates.value = FaceCaptureUIState.Completed

                    // The capture is launched in the lifecycle owner's scope instead of inside the
                    // collector, so state collection keeps running during capture.
                    FaceCameraState.AutoCaptureTriggered -> {
                        lifecycleOwner.lifecycleScope.launch {
                            engine.captureImage()
                        }
                        // This is set right away, before the launched capture has run.
                        _uiStates.value = FaceCaptureUIState.AutoCapture
                    }

                    // Both capture phases map to the same UI state.
                    FaceCameraState.CapturingImage, FaceCameraState.ProcessingCapture -> {
                        _uiStates.value = FaceCaptureUIState.Capturing
                    }

                    // The UI state is left unchanged.
                    FaceCameraState.FaceDetectorTimedOut -> {}
                }
            }
        }
    }
}
