/*
 * Drives a barcode/QR scan module: it walks the user from optional instructions through a camera
 * permission request to scanning or failure, and reports every outcome to the host as a
 * BarcodeNativeResponse. Module states live in a ModuleNavigator, UI state in a StateFlow fed by
 * the camera controller, and results leave through helper classes run in viewModelScope. The
 * camera controller's two state streams set the shared flags cameraReady and scanStarted, and
 * scanJob holds the running skip timer. Each path that ends or leaves the scan cancels scanJob
 * first, so a stale timer cannot send a second response. Until setCameraController is called, no
 * camera or analysis state reaches the view model.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.belrabex.hyperkyc.ui.barcode.controllers.BarcodeCameraController
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeEvent
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeUIState
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeCameraState
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeUIEvent
import org.json.JSONObject
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The capture config supplies the text configs, QR settings and timeout; a caller may pass its own
 * navigator, for example a fake one in tests.
 */
internal class BarcodeViewModel(
    internal val barcodeCapture: WorkflowUIState.BarcodeCapture,
    navigator: ModuleNavigator<BarcodeModuleState>? = null
) : ViewModel(), KoinComponentHolder {
    /**
     * Lazy: the text provider is built from barcodeCapture.textConfigs on first use. Each lookup
     * below passes an English default together with its key.
     */
    private val stringProvider = inject<ConfigValues> { parametersOf(barcodeCapture.textConfigs) }
    /**
     * Without an injected navigator, the "BarcodeNavigator" binding is resolved with the initial
     * state from createInitialState.
     */
    val navigator: ModuleNavigator<BarcodeModuleState> = navigator ?: inject<ModuleNavigator<BarcodeModuleState>>(
        named("BarcodeNavigator")
    ) { ParametersProvider(this)() }.value
    /**
     * Same flow as the navigator's state, so it follows every navigateTo, resetTo and navigateBack
     * made here.
     */
    val moduleState: StateFlow<BarcodeModuleState> = this.navigator.state

    // UI State
    private val _uiState = MutableStateFlow(BarcodeUIState())
    val uiState: StateFlow<BarcodeUIState> = _uiState.asStateFlow()
    /**
     * Both aliases read and write the one backing flow, so an update through mutableUiState shows
     * up in uiState and scanModuleState as well.
     */
    val mutableUiState: MutableStateFlow<BarcodeUIState> get() = _uiState
    val scanModuleState: StateFlow<BarcodeUIState> get() = uiState

    companion object {
        var instanceCount = 0

        @JvmStatic
        fun createInitialState(viewModel: BarcodeViewModel): BarcodeModuleState =
        if (viewModel.barcodeCapture.qrConfig.shouldShowInstructions()) {
            viewModel.logDebug("e88832c654fa6145917eceaa348bf7f28273996775d6282a9e5457f2e839f223")
            BarcodeModuleState.Instructions(
                title = viewModel.stringProvider.value.getValueOrDefault("qrInstructions_title", "Scan QR Code"),
                subtitle = viewModel.stringProvider.value.getValueOrDefault(
                    "qrInstructions_desc",
                    "Maintain a distance of 6-7 centimeters, for scanning to work well"
                ),
                buttonText = viewModel.stringProvider.value.getValueOrDefault("qrInstructions_button", "Proceed to scan QR"),
                animationUrl = null
            )
        } else {
            BarcodeModuleState.RequestPermission(viewModel.permissionRequestCount++)
            }
    }
    /**
     * Stamped into each RequestPermission state by post-increment, so every request made by this
     * instance carries its own number.
     */
    private var permissionRequestCount = 0

    private val _events = MutableSharedFlow<BarcodeError>()
    /**
     * Public and writable so that the helper classes can emit. With default settings it has no
     * replay, so a response emitted while nothing collects eventFlow is lost.
     */
    val mutableEvents = MutableSharedFlow<BarcodeNativeResponse>()
    val eventFlow: SharedFlow<BarcodeNativeResponse> = mutableEvents.asSharedFlow()

    // Logic & Dependencies
    internal var cameraController: BarcodeCameraController? = null
    /**
     * Set once, by the first Scanning analysis state or by a live preview after scanStarted; while
     * it is true, no further skip timer starts.
     */
    private var cameraReady = false
    private var scanStarted = false
    /**
     * Holds the skip timer job; every terminal path cancels it and sets it to null.
     */
    private var scanJob: Job? = null
    /**
     * Read once from the QR config when the view model is built.
     */
    val scanTimeoutMillis = barcodeCapture.qrConfig.scanTimeoutMillis()

    // ==================== Scan Management ====================

    fun showScanning() {
        logDebug("882265eee68fcad1db88ccb1bc5a9a3b889381f1d072378d317083066e6ead68")
        logDebug("a8f4bc06d42d6c10c02fe927df61dc59f131d0b8fe9eb03b18f9422b7f693a9b")
        navigator.navigateTo(
            state = BarcodeModuleState.Scanning(
                title = stringProvider.value.getValueOrDefault("qrCapture_title","Scan QR Code"),
                subtitle = stringProvider.value.getValueOrDefault("qrCapture_desc", "Maintain a distance of 6-7 centimeters, for scanning to work well"),
                skipText = stringProvider.value.getValueOrDefault("qrCapture_skipText", "Skip")
            ),
        )
    }

    fun showFailure() {
        logDebug("de2adc852294ca294927ac5cd49aa0d48dcbca2a2441fb5ef9aac27605282784")
        // resetTo rather than navigateTo; the only failure produced here is PermissionDenied,
        // because only the PermissionDenied event reaches this method.
        navigator.resetTo(
            state = BarcodeModuleState.Failed(
                error = BarcodeError.PermissionDenied
            ),
        )
    }

    fun cancelScan() {
        logDebug("6e29079707e0dd56c2856ae39d0ab658327897c27a23e336262c2943ec8a96e4")
        // The timer is stopped before the cancellation result is sent, so it cannot deliver a skip
        // afterwards.
        scanJob?.cancel()
        scanJob = null
        val result = BarcodeError.UserCancelled
        logDebugDetail("46c7eece218537f0af6fc97c9974e3eef4b3fc8437f5aab95e4cabaceb9db097$result")
        // Closing the camera is a suspend call, so it runs in viewModelScope and cancelScan can
        // return at once.
        viewModelScope.launch {
            BarcodeStartCoroutine(this@BarcodeViewModel, result).run()
        }
    }

    /**
     * Shared by the skip button and analysis errors: it stops the timer, then emits the response
     * from a coroutine.
     */
    fun handleNativeResponse(response: BarcodeNativeResponse) {
        scanJob?.cancel()
        scanJob = null
        viewModelScope.launch {
            BarcodeResponseEmitter(this@BarcodeViewModel, response).run()
        }

    }

    // ==================== Event Handling ====================

    fun onEvent(event: BarcodeEvent) {
        logDebugDetail("c0d603a59192b74e73348fb37cabb3d365c83901f49f680d03fa3c70be0fd731${event::class.simpleName}")
        when (event) {
            BarcodeEvent.NavigateBack -> {
                logDebugDetail("ddc88e71b4119e0712414de98af1de735d8bcc9bb36c9d2a87aa37ace4b2d6b0${navigator.currentState.value}")
                // Back means something different in each state: Scanning stops only the camera,
                // Instructions ends the module as a user cancellation, and any other state steps
                // back in the navigator.
                when (navigator.currentState.value) {
                    is BarcodeModuleState.Scanning -> {
                        logDebug("ce6cf4406c1b789ca16f88601e462c1aa6fe3f3d5acdb2e2c3a4362e6432646e")
                        scanJob?.cancel()
                        scanJob = null
                        // Once scanStarted is true, later analysis errors are no longer forwarded
                        // to the host.
                        scanStarted = true
                        viewModelScope.launch {
                            BarcodeCameraStopper(this@BarcodeViewModel).stop()
                        }
                    }

                    is BarcodeModuleState.Instructions -> {
                        logDebug("2844558118c7ab5b352451b071188af55654c0e7b445007a58a3541195cac171")
                        cancelScan()
                    }

                    else -> {
                        logDebugDetail(
                            "d862f1b47555dd93d49339de5119c5c0e0f4e27b76cf6961f146ed672a5afb62" +
                                "${navigator.currentState.value}" +
                                "699a6a0b03797089ec91cc39a881e98bfc889a607b41745dd73109397cd70180"
                        )
                        navigator.navigateBack()
                    }
                }
            }

            BarcodeEvent.UserCancelled -> {
                cancelScan()
            }

            BarcodeEvent.InstructionsCompleted -> {
                logDebug("ee7b6d173ec8e50ef3b39b1b8e6964c2db6bfc4491ccd026c53fc7adc7cc7397")
                // Each pass through instructions asks for permission with the next counter value,
                // for example 1 after an initial 0.
                navigator.navigateTo(BarcodeModuleState.RequestPermission(permissionRequestCount++))
            }

            BarcodeEvent.PermissionGranted -> {
                showScanning()
            }

            BarcodeEvent.PermissionDenied -> {
                showFailure()
            }

            BarcodeEvent.CancelSdk -> {
                // Same flow as cancelScan, but the result is SdkClosed and there is no log line.
                scanJob?.cancel()
                scanJob = null
                viewModelScope.launch {
                    BarcodeStartCoroutine(this@BarcodeViewModel, BarcodeError.SdkClosed).run()
                }
            }


            else -> Unit
        }
    }

    /**
     * Sets the camera controller, starts collecting its state and binds the camera.
     */
    fun setCameraController(controller: BarcodeCameraController) {
        cameraController = controller
        viewModelScope.launch {
            // This collection runs until viewModelScope is cancelled; each camera state is copied
            // into uiState without touching its other fields.
            controller.state.collect { state ->
                _uiState.update { it.copy(cameraState = state) }

                // A live preview counts as ready only once scanStarted is true.
                if (state.isPreviewLive && !cameraReady && scanStarted) {
                    cameraReady = true
                }
            }
        }
        // The analysis state goes to the host: Scanning starts the skip timer, a detected code
        // the success response, an error its error response.
        viewModelScope.launch {
            controller.analysisPipeline.state.collect { state ->
                when (state) {
                    // Only the first Scanning state arms the timer. If cameraReady is already
                    // true, from either collector, no new timer starts; cancelling the old job
                    // first keeps at most one timer running.
                    BarcodeCameraState.Scanning -> if (!cameraReady) {
                        cameraReady = true
                        scanJob?.cancel()
                        scanJob = viewModelScope.launch { BarcodeStateResetJob(this@BarcodeViewModel).run() }
                    }
                    is BarcodeCameraState.Detected -> BarcodeSuccessAction(this@BarcodeViewModel, state).run()
                    is BarcodeCameraState.Error -> if (!scanStarted) {
                        // The controller's error message and code are passed to the host
                        // unchanged.
                        handleNativeResponse(BarcodeNativeResponse(error = state.message, errorCode = state.errorCode))
                    }
                    else -> Unit
                }
            }
        }
        // viewModelScope dispatches on Main.immediate, so when this is called on the main thread
        // both collectors subscribe before the camera is bound.
        controller.bindCamera()
    }

    fun sendEvent(event: BarcodeUIEvent) = when (event) {
        // Skipping sends a JSON result with status "skipped" and an empty qr value; this also
        // cancels the timer.
        BarcodeUIEvent.SkipClicked -> handleNativeResponse(
            BarcodeNativeResponse(JSONObject().put("status", "skipped").put("qr", "").toString())
        )
    }

    /**
     * Every inject call in this class resolves against this shared container.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    // ==================== Logging ====================

    /** Writes "<tag> - <message> " to the HyperLogger at debug level. */
    private fun logDebug(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder, logTag(), " - $message ", logger, level)
        checkDebugLogging()
    }

    /** Like [logDebug], but the tag and separator are appended before the message. */
    private fun logDebugDetail(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder().append(logTag()).append(" - ")
        MessageLogUtil.logMessage(builder, message, " ", logger, level)
        checkDebugLogging()
    }

    /** Outside release builds, resolves the host package and the tag for debug output. */
    private fun checkDebugLogging() {
        if (!FeatureFlags.lazyFalse) {
            // Uses a hidden platform API through reflection; any failure gives an empty name, so
            // the check below is false.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
            }
        }
    }

    /** Simple name of the calling class, without anonymous-class suffixes, limited to 23 chars before API 26. */
    private fun logTag(): String {
        // Falls back first to the full canonical class name, which is not shortened to its simple
        // name, and then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: BarcodeViewModel::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Before API 26, Android rejects log tags longer than 23 characters, so a 30-character
        // name keeps only its first 23 there, while "BarcodeViewModel" (16) stays whole.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
