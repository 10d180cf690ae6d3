/*
 * Runs one document-capture step by turning DocEvent inputs from the screen into moves of an
 * injected ModuleNavigator over DocModuleState screens, and into camera and processing work on
 * viewModelScope. Data taken by the camera waits in pendingDocument. processDocument then either
 * finishes at once when OCR is disabled or hands the data to ProcessDocResultLoop on the IO
 * dispatcher, and results come back through showRetake, onSuccess or onFailure. onSuccess emits a
 * DocumentNativeResponse on eventFlow, built from the result, attemptCount and barcodePhase,
 * before navigating to Successful. One camera controller and one processing job are held at a
 * time, and starting a new one cancels the job of the previous one.
 */
package co.belrabex.hyperkyc.ui.doc

import android.app.Application
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.belrabex.hyperkyc.ConfigValues
import co.belrabex.hyperkyc.DocCaptureResult
import co.belrabex.hyperkyc.CaptureOutcome
import co.belrabex.hyperkyc.CameraResult
import co.belrabex.hyperkyc.RetakeReason
import co.belrabex.hyperkyc.ModelName
import co.belrabex.hyperkyc.CaptureUploadRepository
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.KoinServiceProvider
import co.belrabex.hyperkyc.BarcodeScannerFactory
import co.belrabex.hyperkyc.DetectionTimer
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperdocdetect.carddetectorservice.HVTfliteHelper
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.ModuleNavigator
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.toWebCoreFileUrl
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys
import co.belrabex.hyperkyc.ui.doc.controllers.DocCameraController
import co.belrabex.hyperkyc.ui.doc.models.DocCaptureUIState
import co.belrabex.hyperkyc.ui.doc.models.DocEvent
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.DocumentNativeResponse
import co.belrabex.hyperkyc.DocCaptureTexts
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * The ViewModel is also a KoinComponentHolder, so its inject calls resolve through getKoin, which
 * returns KoinInstance.koin.
 */
internal class DocVM(
    val docCapture: WorkflowUIState.DocCapture
) : ViewModel(), KoinComponentHolder {

    /**
     * Built once, at construction, from the step's text configs after placeholder substitution; if
     * textConfigs does not cast to a map, buildTextConfigs gets null and ConfigValues receives
     * null.
     */
    internal val textResolver = ConfigValues(buildTextConfigs(docCapture.textConfigs as? Map<String, Any>))

    /**
     * Resolved lazily under the "DocNavigator" qualifier with initialState() as its parameter, so
     * the first access starts the stack at Initializing.
     */
    internal val navigator: Lazy<ModuleNavigator<DocModuleState>> =
        inject(named("DocNavigator")) { parametersOf(initialState()) }

    /**
     * The getter reads navigator.value on every access, so reading navigationState also forces the
     * lazy navigator to be created.
     */
    internal val navigationState: StateFlow<DocModuleState> get() = navigator.value.state

    /**
     * Reset to Idle by retryCapture before it moves back to a capture or instructions screen.
     */
    internal val _captureState = MutableStateFlow<DocCaptureUIState>(DocCaptureUIState.Idle)
    val captureStateFlow: StateFlow<DocCaptureUIState> = _captureState.asStateFlow()

    /**
     * Cleared by showInstructions, retryCapture and navigateBack, so an error never carries over
     * to the next screen.
     */
    internal val _pendingError = MutableStateFlow<NetworkUIState<Any?>?>(null)
    internal val pendingErrorFlow: StateFlow<NetworkUIState<Any?>?> = _pendingError.asStateFlow()

    /**
     * The last response is replayed, so one emitted before the screen collects eventFlow still
     * reaches it.
     */
    internal val _events = MutableSharedFlow<DocumentNativeResponse>(replay = 1)
    internal val eventFlow: SharedFlow<DocumentNativeResponse> = _events.asSharedFlow()

    /**
     * Maps each allowed extension, case-insensitively, to a MIME type and drops unknown ones:
     * ["PDF", "gif"] gives ["application/pdf"]. A null or empty list falls back to jpg, jpeg and
     * png, which gives ["image/jpeg", "image/jpeg", "image/png"], duplicates kept.
     */
    val allowedMimeTypes: Array<String>
        get() {
            val mimeTypes = mapOf(
                "jpg" to "image/jpeg",
                "jpeg" to "image/jpeg",
                "png" to "image/png",
                "pdf" to "application/pdf"
            )
            val extensions = docCapture.docConfig.allowedExtensions?.takeIf { it.isNotEmpty() }
                ?: listOf("jpg", "jpeg", "png")
            return extensions.mapNotNull { mimeTypes[it.lowercase()] }.toTypedArray()
        }

    /**
     * Each of these three is built on the first read of value from a provider given this
     * ViewModel, then reused.
     */
    internal val captureConfig: Lazy<DocCaptureTexts> = lazy(DocScreenStateBuilder(this))

    internal val documentUploader: Lazy<CaptureUploadRepository> = lazy(KoinServiceProvider(this))

    internal val hyperKycState: Lazy<FeatureConfig> = lazy(FiProvider(this))

    /**
     * Passed into every Retake state and into the success response as attemptsCount.
     */
    internal var attemptCount = 0
    /**
     * Read by submitCapturedImage; while it is null, a submit only logs an error.
     */
    internal var pendingDocument: DocCaptureResult? = null
    /**
     * The running processing job; processDocument cancels it before starting another, and
     * navigateBack cancels and clears it.
     */
    private var workJob: Job? = null
    /**
     * Set by attachCamera, used for manual capture and by navigateBack, and closed and cleared in
     * onCleared.
     */
    internal var cameraController: DocCameraController? = null

    /** Code of the camera or upload failure being reported, for the step's error result. */
    internal var errorCode: Int? = null

    /**
     * Starts as Pending; onSuccess reports a barcode value only from Done, so both Pending and
     * Done(null) give a null barcodeValue.
     */
    internal var barcodePhase: BarcodePhaseState = BarcodePhaseState.Pending
    internal sealed interface BarcodePhaseState {
        object Pending : BarcodePhaseState
        data class Done(val value: String? = null) : BarcodePhaseState
    }

    /**
     * Called as the navigator's construction parameter, so it runs when the navigator is first
     * created.
     */
    internal fun initialState(): DocModuleState.Initializing {
        log(HyperLogger.Level.DEBUG) { "d821cd42a3095a1e2ffee226eb2c3326048b5c6559b344bf08046b194b0da17f" }
        return DocModuleState.Initializing
    }

    /**
     * Navigation events call the navigator directly on the caller's thread; only manual capture
     * and camera release go through coroutines.
     */
    internal fun handleEvent(event: DocEvent) {
        log(HyperLogger.Level.DEBUG) {
            "87698d83fe1cc5c465817f151d5d1df6364b3f9eab61c1d874aaffbb3a1894da${event::class.simpleName}"
        }
        when (event) {
            DocEvent.InstructionsRequested -> showInstructions()
            DocEvent.InstructionsCompleted -> {
                log(HyperLogger.Level.DEBUG) { "ba597330f64d579678fef1cbe01e9c98e457f447d864404437f061e5fe3c5a45" }
                // The permission screen comes next; PermissionGranted or PermissionDenied then
                // decides between Capture and Failed.
                navigator.value.navigateTo(DocModuleState.RequestPermission())
            }
            DocEvent.UploadDocumentTriggered -> {
                log(HyperLogger.Level.DEBUG) { "64a501f9fd8d37cb69576d15a5bccbdc32efbcf192637bec988c71117d515881" }
                navigator.value.navigateTo(DocModuleState.LaunchDocumentPicker)
            }

            DocEvent.ImageSubmitted -> submitCapturedImage()
            DocEvent.RetryCapture -> retryCapture()
            DocEvent.NavigateBack -> navigateBack()
            DocEvent.PermissionGranted -> {
                log(HyperLogger.Level.DEBUG) { "8f8b5583fd7a54468a815128c76aa09e3dea258ef948e2984663ff4dd628620b" }
                // The five Capture texts come from captureConfig, so the first permission grant is
                // what builds it.
                navigator.value.navigateTo(
                    DocModuleState.Capture(
                        captureConfig.value.captureTitle,
                        captureConfig.value.captureDesc,
                        captureConfig.value.hintText,
                        captureConfig.value.loaderTitle,
                        captureConfig.value.loaderDesc
                    )
                )
            }
            DocEvent.PermissionDenied -> {
                log(HyperLogger.Level.DEBUG) { "b1752c79e22a90e4aec96240f49e41d286cde5cdf7c685dd1b27335df1758c84" }
                // A denied permission ends the step as a Failed state instead of returning to the
                // instructions.
                onFailure(CameraResult.CameraError("Camera permission denied"))
            }
            DocEvent.ManualCaptureTriggered -> {
                log(HyperLogger.Level.DEBUG) { "c483b6130e22cdc5d9977fa364b51aae014ae60920497cab4a6092aa38f136f2" }
                // Nothing happens if no controller is attached or it has no docProcessor.
                viewModelScope.launch { cameraController?.docProcessor?.captureDocument() }
            }
            DocEvent.UserCancelled -> cancelCapture()
        }
    }

    /**
     * A new Capture screen (after a retake or back) brings a new controller: the previous one is
     * released and its states are no longer handled. The states of the attached controller go
     * through DocCaptureStateHandler for as long as viewModelScope lives.
     */
    internal fun attachCamera(controller: DocCameraController) {
        log(HyperLogger.Level.DEBUG) { "bcecd1c8f119c507481d791f5e0e2abd20876960dcc324955f8875f6187477ba" }
        // Re-attaching the same instance keeps the running camera job and its observer as they
        // are.
        if (cameraController === controller) {
            log(HyperLogger.Level.DEBUG) { "5c7306f340d021e4a93ca7db2cf3f3b42bcea5aca12ac926664bf06683c53492" }
            return
        }
        val previous = cameraController
        cameraController = controller
        // The observer is a child of cameraJob, so cancelling the job stops it. The previous
        // camera is released inside the new job, before the new observer starts and before
        // DocCameraStartJob runs.
        cameraJob?.cancel()
        cameraJob = viewModelScope.launch {
            previous?.releaseCamera()
            // Launched as a child so it observes alongside the start job instead of waiting for it
            // to finish.
            launch { DocCaptureStateObserver(controller, this@DocVM).observe(this) }
            DocCameraStartJob(controller).run()
        }
    }

    /**
     * Owned only by attachCamera, which cancels and replaces it for each new controller.
     */
    private var cameraJob: Job? = null

    /** Warms up the model named off the main thread, so the next capture screen does not wait for it. */
    private suspend fun enqueuePreload(model: ModelName) = withContext(Dispatchers.Default) {
        when (model) {
            // Both branches run on Dispatchers.Default; for the barcode model, a scanner is
            // created from the factory and closed right away.
            ModelName.DOCUMENT_DEFAULT -> HVTfliteHelper.getInstance().initialiseDetector(AppContext.appCtx)
            ModelName.DOCUMENT_BARCODE -> BarcodeScannerFactory(DetectionTimer.DOC_BARCODE_FORMATS)().close()
        }
    }

    internal fun startPreload() {
        log(HyperLogger.Level.DEBUG) { "41f3a617d94002147db06ee7f6c706acb94725d74282342b29711f03ffb2d4a9" }
        // Both preloads run one after the other in one coroutine, so an exception from the first
        // stops the second from running.
        viewModelScope.launch {
            enqueuePreload(ModelName.DOCUMENT_DEFAULT)
            enqueuePreload(ModelName.DOCUMENT_BARCODE)
        }
    }

    override fun onCleared() {
        log(HyperLogger.Level.DEBUG) { "75740e21b35cc852594dad55b77a2c4fcb2014470e3cd5a828ca002c7bc06c40" }
        // viewModelScope is already cancelled when onCleared runs, so the camera is closed at once
        // rather than from a coroutine.
        cameraController?.closeCamera()
        cameraController = null
        super.onCleared()
    }

    /**
     * Supplies the Koin instance used by the inject call behind navigator.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    private fun showInstructions() {
        log(HyperLogger.Level.DEBUG) { "71370419131e3344d9cfe5d2982c8f7e23c13a00bb2c67e2780367f65d998b11" }
        // Cleared first so the instructions screen never shows an error left from an earlier
        // attempt.
        _pendingError.value = null
        // If an Instructions screen is already on the stack, return to it rather than adding another.
        val alreadyInStack = navigator.value.backStack.items.toList().any { it is DocModuleState.Instructions }
        if (alreadyInStack) {
            navigator.value.navigateBackTo { it is DocModuleState.Instructions }
            return
        }
        // Titles and buttons come from textResolver, already filled with the side and document
        // name.
        navigator.value.replaceWith(
            DocModuleState.Instructions(
                textResolver.getConfigValue(DocTextConfigKeys.INSTRUCTIONS_TITLE),
                textResolver.getConfigValue(DocTextConfigKeys.INSTRUCTIONS_SUBTITLE),
                textResolver.getConfigValue(DocTextConfigKeys.INSTRUCTIONS_BUTTON),
                textResolver.getConfigValue(DocTextConfigKeys.INSTRUCTIONS_UPLOAD_BUTTON)
            )
        )
    }

    private fun showCapture() {
        // Returns to an existing Capture screen; otherwise starts again from the instructions.
        val captureInStack = navigator.value.backStack.items.toList().any { it is DocModuleState.Capture }
        if (captureInStack) {
            navigator.value.navigateBackTo { it is DocModuleState.Capture }
            return
        }
        log(HyperLogger.Level.DEBUG) { "c3e98dca9ae532a8c5ab6ad866ba084e3f09fd281032b6c69fe87e2a58d4ac1d" }
        showInstructions()
    }

    private fun submitCapturedImage() {
        log(HyperLogger.Level.DEBUG) { "508e5b8b5b2fc24e92ff27aea3644ef0d031c559bf52169965fa177175f2fefe" }
        // Copied to a local so the null check and the call use the same value.
        val document = pendingDocument
        if (document != null) {
            val currentState = navigationState.value
            // Only a Review state carries its source; from any other screen the document counts as
            // captured. Submitting from Capture therefore processes with CAPTURE.
            val source = (currentState as? DocModuleState.Review)?.source
                ?: DocModuleState.DocSource.CAPTURE
            processDocument(document, source)
        } else {
            log(HyperLogger.Level.ERROR) { "f11fc70f4809993667641f123e7469c54189c9dd28ed6d26831e87e9eedf9966" }
        }
    }

    internal fun processDocument(captureData: DocCaptureResult, source: DocModuleState.DocSource) {
        log(HyperLogger.Level.DEBUG) { "130cd2a5a417bec3333513418124b837f5f1ec738440d5085a3231dd41f22af9" }
        // With OCR disabled, nothing is uploaded: the result has a null apiResponse, so the
        // response body and headers sent on eventFlow are null.
        if (docCapture.disableOCR) {
            log(HyperLogger.Level.DEBUG) { "4f67d170352642605880c5e1c3a7e84ce0c5e66dca9a5e684c232afca6a8a5f7" }
            onSuccess(CaptureOutcome.Completed(null, captureData))
            return
        }
        // Cancelling first keeps a single result loop running at a time.
        workJob?.cancel()
        workJob = viewModelScope.launch(Dispatchers.IO) {
            ProcessDocResultLoop(this@DocVM, captureData, source)(this)
        }
    }

    internal fun showRetake(
        reason: RetakeReason,
        tip: String?,
        imagePath: String,
        tipId: String?,
        source: DocModuleState.DocSource,
    ) {
        log(HyperLogger.Level.DEBUG) {
            "8a7c4abd96bda245cbfe218fec4a81ad215dc46da3f0c4e9de334f2fa3c2cb40${reason}" +
                "430b30cad8dcba08c4cd663be267311638bb7f65b4dc9acb99a42f2e3ce02558${tipId}" +
                "a74ea97c54a7990b1ba0e7e51f1e832939fe5698250883bc72a705d23a56ee4a${source}"
        }
        // A non-blank text configured under the tip ID replaces the given tip.
        val resolvedTip: String? = tipId?.let { id ->
            textResolver.getValueOrDefault(id, "").ifBlank { null }
        } ?: tip
        navigator.value.navigateTo(
            DocModuleState.Retake(
                textResolver.getConfigValue(DocTextConfigKeys.RETAKE_TITLE),
                textResolver.getConfigValue(DocTextConfigKeys.RETAKE_BUTTON),
                reason,
                imagePath,
                listOfNotNull(resolvedTip),
                attemptCount,
                source
            )
        )
    }

    /**
     * Returns null for null configs. Otherwise every value is stringified and both placeholders
     * replaced: with side "front" and document name "Passport", "Take the {{side}} of your
     * {{docName}}" becomes "Take the front of your Passport".
     */
    private fun buildTextConfigs(configs: Map<String, Any>?): Map<String, String>? {
        if (configs == null) return null
        val sideKey = when (docCapture.captureSide) {
            WorkflowUIState.DocCapture.Side.FRONT -> "docCapture_frontSubText"
            WorkflowUIState.DocCapture.Side.BACK -> "docCapture_backSubText"
            WorkflowUIState.DocCapture.Side.UNKNOWN -> null
        }
        // The side's own sub-text is used when present and non-empty; an UNKNOWN side, or a
        // missing or empty entry, falls back to docCapture.side.
        val side = sideKey?.let { configs[it]?.toString()?.takeIf { v -> v.isNotEmpty() } }
            ?: docCapture.side
        return configs.mapValues { (_, value) ->
            val raw = value.toString()
                .replace("{{side}}", side)
                .replace("{{docName}}", docCapture.document.name)
            raw
        }
    }

    internal fun retryCapture() {
        log(HyperLogger.Level.DEBUG) {
            "c94822e191f3da8645c967dd2a41269ed3631466140de71e3e7a0750b155b02b${navigationState.value.stateId}"
        }
        _captureState.value = DocCaptureUIState.Idle
        _pendingError.value = null
        // Uploaded documents go back to the instructions, where upload is offered again; captured
        // ones go back to the camera, and any other screen is treated as capture.
        when (val currentState = navigationState.value) {
            is DocModuleState.Review -> when (currentState.source) {
                DocModuleState.DocSource.UPLOAD -> showInstructions()
                DocModuleState.DocSource.CAPTURE -> showCapture()
            }
            is DocModuleState.Retake -> when (currentState.source) {
                DocModuleState.DocSource.UPLOAD -> showInstructions()
                DocModuleState.DocSource.CAPTURE -> showCapture()
            }
            else -> showCapture()
        }
    }

    private fun navigateBack() {
        log(HyperLogger.Level.DEBUG) {
            "4700def651554c377981fa3f0d5ce768e7afdbc4344050275e07314abf0880d1${navigationState.value.stateId}"
        }
        // Processing is cancelled before any move, so it does not keep running for a screen being
        // left.
        workJob?.cancel()
        workJob = null
        _pendingError.value = null
        when (val current = navigationState.value) {
            is DocModuleState.Capture -> {
                log(HyperLogger.Level.DEBUG) { "8fc044fe7b4bad7db5549b1032904304dbb4ba4b4d2364dafe19b3cbba88c9a3" }
                // The instructions are shown only after the camera release finishes, since both
                // run in order in one coroutine.
                viewModelScope.launch {
                    cameraController?.releaseCamera()
                    showInstructions()
                }
            }
            is DocModuleState.Retake -> {
                log(HyperLogger.Level.DEBUG) {
                    "5c3a1aab26f1c936c862f610ddd5c6869bb1f2facf585e610e3259dc270fd94c${current.source}"
                }
                when (current.source) {
                    DocModuleState.DocSource.UPLOAD -> showInstructions()
                    DocModuleState.DocSource.CAPTURE -> showCapture()
                }
            }
            else -> {
                log(HyperLogger.Level.DEBUG) { "b3651ec1c298441ce6c35a06f092951ad80ea1aa5ea26b009e48f7b6bd46beba" }
                // Any other screen simply pops one entry off the navigator's stack.
                navigator.value.navigateBack()
            }
        }
    }

    private fun cancelCapture() {
        log(HyperLogger.Level.DEBUG) { "7ae09f5439349cd02b384740bc1f6045009b5e27cb5e084e8f01c8579ab23e94" }
        // A user cancel is reported through the same Failed state as errors, carrying
        // CameraResult.Paused.
        onFailure(CameraResult.Paused)
    }

    internal fun onSuccess(result: CaptureOutcome.Completed) {
        log(HyperLogger.Level.DEBUG) { "6c7e8badc4fbf8cd744cc9ea0ff27abae589288c92d29970c85631aa8a2112e7" }

        // Latitude and longitude are null when the capture has none; metadata is always sent as
        // its string form.
        val response = DocumentNativeResponse(
            result.apiResponse?.responseBody,
            responseHeaders = result.apiResponse?.responseHeaders,
            imageUri = result.captureResult.imagePath.toWebCoreFileUrl(),
            attemptsCount = attemptCount,
            latitude = result.captureResult.latitude?.toString(),
            longitude = result.captureResult.longitude?.toString(),
            metadata = result.captureResult.metadata.toString(),
            barcodeValue = (barcodePhase as? BarcodePhaseState.Done)?.value
        )

        // The response goes to eventFlow, and the Successful state below carries the raw capture
        // result.
        viewModelScope.launch {
            _events.emit(response)
        }

        navigator.value.navigateTo(DocModuleState.Successful(result.captureResult))
    }

    internal fun onFailure(result: CameraResult) {
        log(HyperLogger.Level.DEBUG) {
            "25d4a8a9cbea25ae1727bba78d3a3a8af6a48a0b0085b5017fbccb4643fbedd5${result::class.simpleName}"
        }

        // Every failure path, including permission denial and user cancel, ends here in a Failed
        // state that holds the result.
        navigator.value.navigateTo(DocModuleState.Failed(result))
    }

    // Writes the message to HyperLogger, tagged with a class name taken from the current stack trace.
    private inline fun log(level: HyperLogger.Level, message: () -> String?) {
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // A null message is written as "null ".
        MessageLogUtil.logMessage(builder.append(logTag()).append(" - "), message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse || level == HyperLogger.Level.ERROR) {
            // The package name is read by reflection on AppGlobals; any failure gives an empty
            // string, which does not match the package check below.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are only evaluated here; nothing is written.
                logTag()
                message()
            }
        }
    }

    /**
     * The class name of the first stack element is cut after its last dot, then anonymous-class
     * parts matching the pattern are removed. Without a stack element, the canonical name of DocVM
     * is used, then "N/A".
     */
    private inline fun logTag(): String {
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: DocVM::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26, Android limits log tags to 23 characters, so a 30-character tag keeps its
        // first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
