/*
 * Runs one selfie step as a state machine. init starts telemetry and launches start(), which opens
 * either Consent (with a background consent fetch) or RequestPermission. handleEvent then turns
 * each FaceEvent from the screens into a navigation, a coroutine on viewModelScope, or a resetTo a
 * Failed state. Each capture enters runCaptureSequence, which routes it to Retake, Review or
 * submit; submit passes the result to CaptureResponseCollector on Dispatchers.IO. The screens
 * observe uiState, pendingResult and consentUiState. attachCamera must be called before the camera
 * starts, and onCleared releases it on a separate scope.
 */
package co.belrabex.hyperkyc.ui.face

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.belrabex.hyperkyc.AnalyticsTracker
import co.belrabex.hyperkyc.ApiError
import co.belrabex.hyperkyc.CaptureError
import co.belrabex.hyperkyc.CaptureStateMatcher
import co.belrabex.hyperkyc.ConfigValues
import co.belrabex.hyperkyc.ConsentRepository
import co.belrabex.hyperkyc.FaceCaptureResult
import co.belrabex.hyperkyc.FaceCaptureStatusTexts
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinFaceModuleProvider
import co.belrabex.hyperkyc.KoinInjectProvider2
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.KoinServiceLocator
import co.belrabex.hyperkyc.ModuleNavigator
import co.belrabex.hyperkyc.RetryingLivenessRepository
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperkyc.ui.face.config.FaceTextConfigKeys
import co.belrabex.hyperkyc.ui.face.controllers.FaceCameraController
import co.belrabex.hyperkyc.ui.face.models.ConsentUIState
import co.belrabex.hyperkyc.ui.face.models.FaceCaptureUIState
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.FaceNativeResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.inject
import org.koin.core.qualifier.named

/**
 * View model of one selfie step. Events from the screens move the module through its states
 * (consent, camera permission, instructions, capture, review, upload, retake) on the
 * "FaceNavigator" navigator; the final answer for the host goes out on [events].
 */
internal class FaceCaptureViewModel(
    val captureState: WorkflowUIState.FaceCapture
) : ViewModel(), KoinComponentHolder {

    /**
     * Every inject and Koin lookup made through this component resolves against the shared
     * KoinInstance.koin container.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    /**
     * The navigator is created on the first read of value, so start(), handleEvent and the screens
     * all share that one instance.
     */
    val navigator: Lazy<ModuleNavigator<FaceModuleState>> =
        lazy(KoinFaceModuleProvider(this, named("FaceNavigator"), SessionParametersProvider(this)))

    /**
     * Reading this creates the navigator if nothing has read it yet.
     */
    val navigationEvents get() = navigator.value.change

    /**
     * The flow has no replay, so a response emitted before the host starts collecting events is
     * not delivered to it later.
     */
    val _event = MutableSharedFlow<FaceNativeResponse>()
    val events = _event.asSharedFlow()

    /**
     * Starts at Idle, and showCapture and retake set it back to Idle so each capture screen starts
     * fresh.
     */
    val _captureUiState = MutableStateFlow<FaceCaptureUIState>(FaceCaptureUIState.Idle)
    val uiState = _captureUiState.asStateFlow()

    /**
     * showCapture and retake clear this to null, so a new capture screen never shows the network
     * state of the previous attempt.
     */
    val pendingResult = MutableStateFlow<NetworkUIState<APIResponse>?>(null)

    /**
     * Starts at Loading, and each fetchConsent sets it back to Loading before fetching.
     */
    val consentUiState = MutableStateFlow<ConsentUIState>(ConsentUIState.Loading)

    val textResolver: Lazy<ConfigValues> = inject(parameters = TextConfigParams(this))

    val statusTexts: Lazy<FaceCaptureStatusTexts> = lazy(FaceTextsFactory(this))

    val alertText: String? by lazy(FaceAlertTextProvider(this))

    /**
     * Resolved through the delegate on first access, which is the isTracking assignment in init.
     */
    val analyticsTracker: AnalyticsTracker by inject(parameters = FaceConfigParams(this))

    val consentRepository: Lazy<ConsentRepository> = lazy(KoinServiceLocator(this))

    val livenessRepository: Lazy<RetryingLivenessRepository> = lazy(KoinInjectProvider2(this))

    val configHolder = lazy(KoinServiceResolver(this))

    /**
     * A getter, so each read goes back to the FaceCapture state passed to the constructor.
     */
    val faceConfig get() = captureState.faceConfig

    var cameraController: FaceCameraController? = null

    /**
     * Holds the most recent capture, which FaceEvent.ImageSubmitted submits. While it is null,
     * that event does nothing.
     */
    var latestFaceData: FaceCaptureResult? = null

    /**
     * Incremented once per capture, including captures that lead to Retake. It is reported as
     * attemptNumber, in CaptureTimeout and MaxAttemptsReached, and as attemptsCount in the host
     * response.
     */
    var captureCount = 0

    /**
     * Incremented only by retry, once per consent refetch.
     */
    var attemptCount = 0

    /**
     * Passed with a post-increment, so the first RequestPermission state carries 0 and the counter
     * then holds 1.
     */
    var permissionRequestCount = 0

    var fetchedPrivacyPolicyUrl: String? = null

    /**
     * Counts captures that held no face while retryIfFaceNotPresent was on. runCaptureSequence
     * compares it with maxAttemptsForFaceNotPresent.
     */
    private var faceNotPresentCount = 0

    init {
        analyticsTracker.isTracking = true
        analyticsTracker.sessionTelemetry.start(viewModelScope)
        // start is suspend, so it runs in a coroutine on viewModelScope and is cancelled together
        // with the model.
        viewModelScope.launch { start() }
    }

    fun navigatorOf(): ModuleNavigator<FaceModuleState> = navigator.value

    /** Consent first when configured, else straight to the camera permission. */
    private suspend fun start() {
        // With showConsent, the four consent texts come from textResolver. Otherwise the step goes
        // straight to the camera permission request.
        if (faceConfig.showConsent) {
            val texts = textResolver.value
            navigator.value.navigateTo(
                FaceModuleState.Consent(
                    texts.getConfigValue(FaceTextConfigKeys.CONSENT_TITLE),
                    texts.getConfigValue(FaceTextConfigKeys.CONSENT_DESCRIPTION),
                    texts.getConfigValue(FaceTextConfigKeys.CONSENT_CHECKBOX_TEXT),
                    texts.getConfigValue(FaceTextConfigKeys.CONSENT_PRIVACY_POLICY_LINK_TEXT)
                )
            )
            // The Consent state is pushed first, and the fetch then sets consentUiState to
            // Loading, so the consent screen has a state to show while the fetch runs.
            fetchConsent()
        } else {
            navigator.value.navigateTo(FaceModuleState.RequestPermission(permissionRequestCount++))
        }
    }

    private fun fetchConsent() {
        // This is set synchronously, before the IO launch, so observers see Loading before any
        // result of the new fetch can arrive.
        consentUiState.value = ConsentUIState.Loading
        // ResultLoggingCoroutine is invoked with the launched coroutine's own scope on
        // Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) { ResultLoggingCoroutine(this@FaceCaptureViewModel)(this) }
    }

    /** Consent retry: counts the attempt and fetches the consent config again. */
    fun retry() {
        attemptCount++
        fetchConsent()
    }

    fun handleEvent(event: FaceEvent) {
        when (event) {
            // Accept and Decline each launch their handler on Dispatchers.IO with this model.
            // Neither one changes navigation directly here.
            FaceEvent.ConsentAccepted ->
                viewModelScope.launch(Dispatchers.IO) { ConsentResultHandler(this@FaceCaptureViewModel)(this) }
            FaceEvent.ConsentDeclined ->
                viewModelScope.launch(Dispatchers.IO) { DetectionResultLogger(this@FaceCaptureViewModel)(this) }
            // When the instruction page is configured, Instructions is pushed and
            // InstructionsCompleted later calls showCapture. Both paths therefore end at the
            // capture screen.
            FaceEvent.PermissionGranted -> if (faceConfig.shouldShowInstructionPage) {
                val texts = textResolver.value
                navigator.value.navigateTo(
                    FaceModuleState.Instructions(
                        texts.getConfigValue(FaceTextConfigKeys.INSTRUCTIONS_TITLE),
                        texts.getConfigValue(FaceTextConfigKeys.INSTRUCTIONS_DESC),
                        texts.getConfigValue(FaceTextConfigKeys.INSTRUCTIONS_BUTTON)
                    )
                )
            } else {
                showCapture()
            }
            // Denial and UserCancelled end the step with resetTo and a Failed state. The other
            // events use navigateTo, navigateBack or a coroutine.
            FaceEvent.PermissionDenied -> navigator.value.resetTo(FaceModuleState.Failed(CaptureError.CameraError()))
            FaceEvent.InstructionsCompleted -> showCapture()
            // Launched on viewModelScope's default dispatcher, not on IO like the consent and
            // submit work.
            FaceEvent.ManualCaptureTriggered -> viewModelScope.launch { OnEventLambda(this@FaceCaptureViewModel)() }
            FaceEvent.ImageSubmitted -> latestFaceData?.let { submit(it) }
            FaceEvent.RetryCapture -> retake()
            // A timeout goes through the same FaceCameraStartFailureHandler as the max-attempts
            // case, with the captureCount at the moment of the acknowledgement.
            FaceEvent.TimeoutAcknowledged -> viewModelScope.launch {
                FaceCameraStartFailureHandler(this@FaceCaptureViewModel, CaptureError.CaptureTimeout(captureCount)).handle(this)
            }
            FaceEvent.UserCancelled -> navigator.value.resetTo(FaceModuleState.Failed(CaptureError.Unknown))
            FaceEvent.NavigateBack -> navigator.value.navigateBack()
        }
    }

    private fun showCapture() {
        // Both flows are reset before Capture is pushed, so the capture screen never starts from a
        // previous attempt's state.
        _captureUiState.value = FaceCaptureUIState.Idle
        pendingResult.value = null
        navigator.value.navigateTo(FaceModuleState.Capture)
    }

    /** Back to the capture screen on the stack, with a fresh camera. */
    private fun retake() {
        viewModelScope.launch {
            // The camera resume runs first and is awaited, and only then are the states reset and
            // the navigation made.
            FaceCameraResumeAction(this@FaceCaptureViewModel)()
            _captureUiState.value = FaceCaptureUIState.Idle
            pendingResult.value = null
            // When a Capture state is already on the back stack, the navigator returns to it
            // instead of pushing a second one. A Capture state is pushed only when none is found.
            if (navigator.value.backStack.items.any { it is FaceModuleState && CaptureStateMatcher(it) }) {
                navigator.value.navigateBackTo { it is FaceModuleState && CaptureStateMatcher(it) }
            } else {
                navigator.value.navigateTo(FaceModuleState.Capture)
            }
        }
    }

    /** Only the first controller is kept; its UI state is mirrored for as long as the model lives. */
    fun attachCamera(controller: FaceCameraController) {
        // Overwritten on every call.
        cameraController = controller
        // The collection and startCamera each run in their own coroutine, so startCamera never
        // waits behind the collection.
        viewModelScope.launch { controller.collectUiState(this@FaceCaptureViewModel) }
        viewModelScope.launch { controller.startCamera() }
    }

    /**
     * A capture is kept as the latest one. When the captured image holds no face and the config
     * asks for it, the user retakes (up to maxAttemptsForFaceNotPresent, then the liveness call
     * decides when livenessOnMaxFaceNotPresent, else the step fails). Otherwise the review screen
     * is shown or the image is submitted at once.
     */
    suspend fun runCaptureSequence(result: FaceCaptureResult) {
        // Stored and counted before any branch, so a faceless capture still becomes latestFaceData
        // and raises captureCount.
        latestFaceData = result
        captureCount++
        if (!result.isFacePresent && faceConfig.retryIfFaceNotPresent) {
            // Example with maxAttemptsForFaceNotPresent = 3: the first and second faceless
            // captures (counts 1 and 2) go to Retake. The third (count 3) either fails with
            // MaxAttemptsReached or, when livenessOnMaxFaceNotPresent is set, falls through to
            // Review or submit.
            faceNotPresentCount++
            if (faceNotPresentCount < faceConfig.maxAttemptsForFaceNotPresent) {
                // The error text is CAPTURE_FACE_NOT_PRESENT, or the ERROR_FACE_NOT_DETECTED text
                // when that key has no value. maxAttempts is Int.MAX_VALUE, while the real limit
                // is enforced above.
                navigator.value.navigateTo(
                    FaceModuleState.Retake(
                        title = textResolver.value.getConfigValue(FaceTextConfigKeys.RETAKE_TITLE),
                        retakeButtonText = textResolver.value.getConfigValue(FaceTextConfigKeys.RETAKE_BUTTON),
                        reason = ApiError.FACE_NOT_DETECTED,
                        imagePath = result.fullImagePath,
                        errorMessages = listOf(
                            textResolver.value.getValueOrDefault(
                                FaceTextConfigKeys.CAPTURE_FACE_NOT_PRESENT,
                                textResolver.value.getConfigValue(FaceTextConfigKeys.ERROR_FACE_NOT_DETECTED)
                            )
                        ),
                        attemptNumber = captureCount,
                        maxAttempts = Int.MAX_VALUE
                    )
                )
                // Returning here keeps this capture away from review and upload.
                return
            }
            if (!faceConfig.livenessOnMaxFaceNotPresent) {
                // The handler is launched on viewModelScope, and this function returns without
                // waiting for it.
                FaceCameraStartFailureHandler(this, CaptureError.MaxAttemptsReached(captureCount)).handle(viewModelScope)
                return
            }
        }
        // Reached by captures with a face, by any capture when retryIfFaceNotPresent is off, and
        // by the last faceless capture when liveness is configured to decide.
        if (faceConfig.showReviewScreen) {
            val texts = textResolver.value
            navigator.value.navigateTo(
                FaceModuleState.Review(
                    texts.getConfigValue(FaceTextConfigKeys.REVIEW_TITLE),
                    texts.getConfigValue(FaceTextConfigKeys.REVIEW_DESC),
                    texts.getConfigValue(FaceTextConfigKeys.REVIEW_SUBMIT_BUTTON),
                    texts.getConfigValue(FaceTextConfigKeys.REVIEW_RETAKE_BUTTON),
                    result.fullImagePath
                )
            )
        } else {
            submit(result)
        }
    }

    private fun submit(result: FaceCaptureResult) {
        viewModelScope.launch(Dispatchers.IO) {
            // The timestamp is read inside the launched coroutine, so it marks the start of the
            // upload on IO rather than the moment of capture.
            CaptureResponseCollector(this@FaceCaptureViewModel, result, System.currentTimeMillis()).collect(this)
        }
    }

    /**
     * Each ApiError maps to its own text key. The result is always a list with exactly one
     * message.
     */
    fun getRetakeMessages(reason: ApiError): List<String> = listOf(
        textResolver.value.getConfigValue(
            when (reason) {
                ApiError.FACE_NOT_DETECTED -> FaceTextConfigKeys.ERROR_FACE_NOT_DETECTED
                ApiError.MULTIPLE_FACES -> FaceTextConfigKeys.ERROR_MULTIPLE_FACES
                ApiError.USER_INITIATED -> FaceTextConfigKeys.ERROR_USER_INITIATED
            }
        )
    )

    /** Success answer for the host: the liveness response with the captured image. */
    fun buildNativeResponse(
        captureResult: FaceCaptureResult,
        apiResponse: APIResponse?,
        capturedTimestamp: String,
        videoUrl: String?,
        tokenizedHeaders: String?,
        tokenizedParams: String?
    ): FaceNativeResponse = FaceNativeResponse(
        responseBody = apiResponse?.responseBody,
        responseHeaders = apiResponse?.responseHeaders,
        imageUri = captureResult.fullImagePath,
        attemptsCount = captureCount,
        videoUrl = videoUrl,
        capturedTimestamp = capturedTimestamp,
        tokenizedHeaders = tokenizedHeaders,
        tokenizedParams = tokenizedParams
    )

    override fun onCleared() {
        // Telemetry is stopped synchronously, before the camera cleanup is launched.
        analyticsTracker.sessionTelemetry.stop()
        // viewModelScope is already cancelled here, so the camera is released on a scope of its own.
        MainScope().launch { ControllerCleanupLambda(this@FaceCaptureViewModel)() }
        super.onCleared()
    }

    companion object {
        /**
         * Reading value here creates the navigator if it does not exist yet.
         */
        fun navigatorOf(viewModel: FaceCaptureViewModel) = viewModel.navigator.value

        /**
         * The argument is not used, and the result is always Initializing.
         */
        fun computeInitialState(viewModel: FaceCaptureViewModel): FaceModuleState = FaceModuleState.Initializing
    }
}
