/*
 * Runs the face-capture step: it reads a FaceCapture state from its arguments and builds a
 * FaceCaptureViewModel from it through Koin parameters. It then renders each FaceModuleState the
 * view model moves to. onInitialize starts a state collector and an event collector on the view
 * lifecycle scope. onStateTransition inflates a screen into binding.container for states with a
 * view, stopping the previous BaseBindingView before starting the new one. Other states clear the
 * container, check the camera permission or end through finishWithResult, which turns a
 * CaptureError into a code and message, records analytics and passes a FaceNativeResponse to the
 * host activity. Camera access moves between permissionLauncher, PermissionRequester and
 * activityResultLauncher until it is granted.
 */
package co.belrabex.hyperkyc.ui.face

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION
import android.os.Parcelable
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.FaceCameraPermissionHandler
import co.belrabex.hyperkyc.CaptureError
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FragmentProvider
import co.belrabex.hyperkyc.FragmentViewBindingProperty
import co.belrabex.hyperkyc.HkFragmentFaceBinding
import co.belrabex.hyperkyc.HyperKycAnalytics
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.PermissionRequester
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.TopBarBinding
import co.belrabex.hyperkyc.ViewModelStoreLambda
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperkyc.setDebouncedClick
import co.belrabex.hyperkyc.NavigationResult
import co.belrabex.hyperkyc.ConsentRetryBinding
import co.belrabex.hyperkyc.FaceInstructionsBinding
import co.belrabex.hyperkyc.FaceInstructionsView
import co.belrabex.hyperkyc.CameraBinding
import co.belrabex.hyperkyc.ErrorScreenBinding
import co.belrabex.hyperkyc.RetakeScreen
import co.belrabex.hyperkyc.ui.face.views.FaceCaptureView
import co.belrabex.hyperkyc.ui.face.views.FaceConsentView
import co.belrabex.hyperkyc.ui.face.views.FaceReviewView
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.FaceNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

// Lazily reads the face capture from the arguments, sets up the view binding, the view model and the
// Koin-backed lazies, and registers the permission and activity result launchers.
internal class FaceFragment :
    BaseWebCoreFragment(R.layout.hk_fragment_face),
    KoinComponentHolder {

    /**
     * Resolved once, on first use. The result is null when there are no arguments or when reading
     * fails. On API 33+ a missing key also gives null without any logging, because the typed
     * getParcelable returns null. faceViewModel and the permission callback dereference this with
     * !!, so the fragment must be given the argument before either of them runs.
     */
    private val faceCapture by lazy {
        arguments?.run {
            runCatching {
                // The typed overload exists from API 33, so the version check picks it there and
                // the untyped call everywhere else.
                if (Build.VERSION.SDK_INT >= 33) {
                    getParcelable(FACE_CAPTURE_KEY, WorkflowUIState.FaceCapture::class.java)
                } else {
                    // Below API 33 a missing value is cast from null to a non-null type, and a
                    // value of another class fails the cast. Both throw inside runCatching and end
                    // in onFailure, so the lazy value becomes null.
                    @Suppress("DEPRECATION")
                    getParcelable<Parcelable>(FACE_CAPTURE_KEY) as WorkflowUIState.FaceCapture
                }
            }.onFailure { error ->
                val level = HyperLogger.Level.ERROR
                val logger = HyperLogger.getInstance()
                val builder = StringBuilder()
                val tag = logTag(javaClass.canonicalName)
                // Logs at error level. The exception's localized message goes on its own line when
                // present, and nothing is added when it is null.
                LogUtil.logMessage(
                    builder.append(tag)
                        .append(" - e1c0afe8c24f723cb36918816b65830623ae9b7bc7dbe9508520da14780ece1afaceCapture "),
                    error.localizedMessage?.let { "\n$it" } ?: "",
                    logger,
                    level
                )
                FeatureFlags.lazyFalse
                // Passes the same localized message as the detail, so the trace path has the error
                // text too.
                tracePlatformLog(javaClass.canonicalName, error.localizedMessage)
            }.getOrNull()
        }
    }

    /**
     * Gives access to the root layout's views: container, contentContainer, footerLayout and
     * hyperKYCLogo.
     */
    private val binding by FragmentViewBindingProperty(this, HkFragmentFaceBinding::bind)

    /**
     * Created on first access of value. The factory passes faceCapture!! as the Koin parameter, so
     * the first access throws when the argument is missing. onPause checks faceCapture before
     * touching it for this reason.
     */
    val faceViewModel: Lazy<FaceCaptureViewModel> = createViewModelLazy(
        FaceCaptureViewModel::class,
        ViewModelStoreLambda(FragmentProvider(this)),
        factoryProducer = FragmentViewModelInitializer(this) { parametersOf(faceCapture!!) }
    )

    /**
     * Read for remoteConfig.useBranding, which controls the footer, the logo and the branding flag
     * passed to PermissionRequester.
     */
    private val analytics: FeatureConfig by inject()

    /**
     * Styles the background, the client logo and the close icon, and is handed to every screen
     * built in onStateTransition.
     */
    private val config: ThemeStyler by inject()

    /**
     * Holds the screen that is currently started. onStateTransition stops it before replacing it,
     * and onDestroyView stops it and sets it to null, so at most one screen is started through
     * this field.
     */
    var bindingView: BaseBindingView<*>? = null

    /**
     * Forwarded to ViewUtils.exit and ViewUtils.enter during the screen transition in
     * inflateLayout.
     */
    var isActive = true

    /**
     * Takes over when the system camera request comes back denied.
     */
    private val activityLauncher = PermissionRequester()

    /**
     * Handles the result of the system camera-permission dialog. It must be registered as a field
     * initializer, because registerForActivityResult has to be called before the fragment is
     * created.
     */
    internal val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            val tag = logTag(javaClass.canonicalName)
            // The message is a fixed prefix followed by the boolean result, for example the prefix
            // plus false after a denial.
            MessageLogUtil.logMessage(
                builder.append(tag).append(" - "),
                "ad49205af24ec9bcc1b056a1a6089e6a9c8cb29d4802e479b1f4795e76ba4d30$isGranted",
                " ",
                logger,
                level
            )
            // The extra trace runs only when FeatureFlags.lazyFalse is false, and it passes no
            // detail.
            if (!FeatureFlags.lazyFalse) {
                tracePlatformLog(javaClass.canonicalName, null)
            }
            // On a grant the view model gets PermissionGranted. The same event is sent from
            // checkCameraPermission and activityResultLauncher, so the view model sees one event
            // whichever path granted access.
            if (isGranted) {
                faceViewModel.value.handleEvent(FaceEvent.PermissionGranted)
            } else {
                // The text configs are cast with as?, so a textConfigs value that is not a Map
                // arrives as null. The call also gets the activity, a FaceCameraPermissionHandler
                // bound to this fragment, the branding flag and the fixed key
                // faceCapture_cameraAccess.
                activityLauncher.requestPermission(
                    Manifest.permission.CAMERA,
                    faceCapture!!.textConfigs as? Map<String, String>,
                    requireActivity(),
                    FaceCameraPermissionHandler(this),
                    analytics.remoteConfig.useBranding,
                    "faceCapture_cameraAccess"
                )
            }
        }

    /**
     * Handles the return from any activity started through this launcher. The result code and data
     * are ignored, and only the live permission state decides what happens next.
     */
    internal val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            val tag = logTag(javaClass.canonicalName)
            MessageLogUtil.logMessage(
                builder,
                tag,
                " - 347fdf8fed5fee69e457c10342258f18324d89f0e728126b729a412fa9094656 ",
                logger,
                level
            )
            if (!FeatureFlags.lazyFalse) {
                tracePlatformLog(javaClass.canonicalName, null)
            }
            // The permission is read from the system instead of the returned result, so what the
            // other activity reported has no effect. Only whether CAMERA is now granted counts.
            val isGranted = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            // Granted: the same PermissionGranted event as the other two paths.
            if (isGranted) {
                val grantedLevel = HyperLogger.Level.DEBUG
                val grantedLogger = HyperLogger.getInstance()
                val grantedBuilder = StringBuilder()
                val grantedTag = logTag(FaceFragment::class.java.canonicalName)
                MessageLogUtil.logMessage(
                    grantedBuilder,
                    grantedTag,
                    " - deed6360ad2fbbc7492b8d396b3482974e7fbc3d802dc9a3230e68334726bb4a ",
                    grantedLogger,
                    grantedLevel
                )
                if (!FeatureFlags.lazyFalse) {
                    tracePlatformLog(FaceFragment::class.java.canonicalName, null)
                }
                // Sends the event only after the permission is confirmed, so the view model never
                // receives PermissionGranted without CAMERA actually granted.
                faceViewModel.value.handleEvent(FaceEvent.PermissionGranted)
            } else {
                val deniedLevel = HyperLogger.Level.DEBUG
                val deniedLogger = HyperLogger.getInstance()
                val deniedBuilder = StringBuilder()
                val deniedTag = logTag(FaceFragment::class.java.canonicalName)
                MessageLogUtil.logMessage(
                    deniedBuilder,
                    deniedTag,
                    " - 73d472c56caddd0b83599cafdb36743c90d47febfaf129e0f444315a5af7e634 ",
                    deniedLogger,
                    deniedLevel
                )
                if (!FeatureFlags.lazyFalse) {
                    tracePlatformLog(FaceFragment::class.java.canonicalName, null)
                }
                // Still denied: the request goes back through permissionLauncher, and another
                // denial leads to PermissionRequester again. The cycle continues until access is
                // granted or the user leaves the flow.
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

    /**
     * Makes inject() and other Koin lookups in this class resolve from the shared KoinInstance
     * container.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    /**
     * Writes one debug line under the caller-derived tag. The block after it only resolves a tag
     * again and writes nothing.
     */
    private inline fun logDebug(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder, logTag(), message, logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Reads the host application's package name through reflection on
            // AppGlobals.getInitialApplication. Any failure, such as a missing class, a missing
            // method or a failed cast, gives an empty string, so the package check below is false.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // the tag is resolved once more, but nothing is written with it
                logTag()
            }
        }
    }

    /**
     * Called for back navigation. When the configuration shows neither the module back button nor
     * the close icon, back does nothing here and the step stays on screen.
     */
    override fun goBack() {
        // For example, showModuleBackButton false and showCloseIcon true still reach NavigateBack,
        // because only both being false blocks it.
        if (!faceViewModel.value.captureState.faceConfig.showModuleBackButton && !faceViewModel.value.captureState.showCloseIcon) {
            logDebug(" - f7de3a97d51e5ba4306740cb0f391f49807ee7ecd19d2f95dd56641b0ff47612 ")
            return
        }
        faceViewModel.value.handleEvent(FaceEvent.NavigateBack)
    }


    /**
     * Runs once the view exists: styles the background, sets the branding views and starts the
     * collectors that drive the screens.
     */
    override fun onInitialize() {
        logDebug(" - e2a10c8cdd99d8ebf3b1933839b8cb37c5d294fb2051a3dcc793767104bc9184 ")
        config.applyBackground(binding.contentContainer)
        // One flag drives both views. useBranding false hides the footer and the logo together,
        // and true shows both.
        val useBranding = analytics.remoteConfig.useBranding
        binding.footerLayout.root.visibility =
            if (useBranding) View.VISIBLE else View.GONE
        binding.hyperKYCLogo.root.visibility =
            if (useBranding) View.VISIBLE else View.GONE
        logDebug(" - cb7a87ab7c65a2aaf041b777f7c6458dc65897351d8b63b5df8a04c3e15b30ae ")
        // Each collector runs in its own launch, so one can suspend without holding up the other.
        // Both are cancelled when the view lifecycle is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            collectModuleStates(this, this@FaceFragment)
        }
        logDebug(" - 1f1faf352b31ffb6a6ec12c01b7fe5e8279919c430ac3f7600030c649f3bc00e ")
        viewLifecycleOwner.lifecycleScope.launch {
            // Every emitted event must be a FaceNativeResponse. Any other type throws here and ends
            // this collector.
            SharedFlowCollector(this@FaceFragment).collectEvents(this)
        }
        // the activity window must be available at this point
        requireActivity().window
        // Logged after both collectors have been launched. They may not have received anything
        // yet.
        logDebug(" - 8f6b33e2da8d2eaaa25ae268decb83f07b55514576ba40f16ca395fe7bbb3d13 ")
    }

    /**
     * Flushes session telemetry when the fragment pauses, as long as tracking is active.
     */
    override fun onPause() {
        logDebug(" - b4a85e7583e002dbda31e89f6ecc3cde742344ce1f854c73589b15594779e073 ")
        // This guard keeps onPause from creating the view model through faceCapture!! when the
        // argument is missing.
        if (faceCapture != null) {
            val analyticsState = faceViewModel.value.analyticsTracker
            if (analyticsState.isTracking) {
                // Flushes only while the tracker reports it is tracking. Otherwise nothing is
                // sent.
                analyticsState.sessionTelemetry.flush()
            }
        }
        super.onPause()
    }


    /**
     * Stops the active screen before the superclass tears down the view, so the screen is stopped
     * while its bound views still exist.
     */
    override fun onDestroyView() {
        logDebug { "53c4eb50693c301e5f33e115b37e72d5b53910905196d0f225234f45e4aeca79" }
        // The null-safe call makes this a no-op when no screen with a view was ever shown.
        bindingView?.stop()
        bindingView = null
        logDebug { "6b651d8686995a403b9e7b7ae49fe573b63ac3b1ed03281487e4afc72dce7966" }
        super.onDestroyView()
    }

    /**
     * Wires the top bar of a newly inflated screen. A layout without hkLayoutTopBar is left as it
     * is, so layouts without a top bar are allowed.
     */
    private fun setupTopBarForState(state: FaceModuleState, view: View) {
        logDebug {
            "${"4c646a695468f16017b73bf9b5465a19f21a32842b13ef31ead2313f1b6dca02"}${state.stateId}"
        }

        val topBarView = view.findViewById<View>(R.id.hkLayoutTopBar)
        if (topBarView != null) {
            with(TopBarBinding.bind(topBarView)) {
                // Back and close both go through the activity's back dispatcher instead of sending
                // a view-model event directly.
                ivBack.setDebouncedClick { requireActivity().onBackPressedDispatcher.onBackPressed() }

                // The icons use the same two flags that goBack checks: the back icon follows
                // showModuleBackButton and the close icon follows showCloseIcon.
                ivBack.visibility = if (faceViewModel.value.captureState.faceConfig.showModuleBackButton) View.VISIBLE else View.GONE
                logDebug {
                    "${"5cc0983afb4b77527d7fd8d76f7b46c8ab3a94a0ca3ac9ffdcbdef31efefe660"}${ivBack.isVisible}"
                }

                // The client logo is styled whether or not either icon is shown.
                config.applyLogo(ivClientLogo)
                if (faceViewModel.value.captureState.showCloseIcon) {
                    ivClose.isVisible = true
                    // The close icon is styled only when it is shown. When hidden it is just made
                    // gone, and its previous click listener is left as it was.
                    config.applySecondaryIcon(ivClose)
                    ivClose.setDebouncedClick { requireActivity().onBackPressedDispatcher.onBackPressed() }
                } else {
                    ivClose.isVisible = false
                }
            }
        }

        logDebug { "ee47d5f0c74d2069f5a81e7697f03deb4a5e2fea40bfaff7cf6ff46f3a69a219" }
    }


    /** Logs the new face-module state and runs the step that belongs to it. */
    fun logAndClearViews(state: FaceModuleState) {
        // Logs only the state's class name, not its contents.
        log(HyperLogger.Level.DEBUG) {
            "ccfb16a884d5009b8abc764267108f2503d639b7a133175dd6e5927cee63a24d${state::class.simpleName}"
        }
        // Runs only for states without a view, because onStateTransition sends screen states
        // elsewhere. Successful and any other state only log.
        when (state) {
            is FaceModuleState.RequestPermission -> {
                log(HyperLogger.Level.DEBUG) { "d3dded7a853cbd33007febfd2d928f3f602c729f5c0c47d0aa57bd8c21e53cdd" }
                // Clears the old screen before asking for the camera, so no screen stays visible
                // behind the permission dialog.
                binding.container.removeAllViews()
                log(HyperLogger.Level.DEBUG) { "033c7841123390f40c6190068eacc58080d6e2cf0c9275cc06b96b86c8964a77" }
                checkCameraPermission()
            }

            is FaceModuleState.Initializing -> {
                log(HyperLogger.Level.DEBUG) { "7e83ef2314bc479340e8e194d3aff0e825a53331c43bbb8bb0e43b21216a8ac3" }
                // The no-argument overload clears the container and logs before and after.
                logAndClearViews()
            }

            is FaceModuleState.Failed -> {
                // Logs only the error's class name at error level, then ends the module with that
                // error.
                log(HyperLogger.Level.ERROR) {
                    "f71a2a3542101c230e0dcfd27a32cdd3bba96f92660a2df962ea5e79741ea9f2${state.error::class.simpleName}"
                }
                // Finishing is delegated to finishWithResult, which builds the response handed to
                // the host activity.
                finishWithResult(state.error)
            }

            is FaceModuleState.Successful -> {
                log(HyperLogger.Level.DEBUG) { "693e7a8e9056f2d3538266ff60651d2fcdb9d92ac50958e4d46df90b6ce73a14" }
            }

            else -> {
                log(HyperLogger.Level.DEBUG) { "8e091acc13fee5601504c7433f5102553a0ef02f5e6754a280cf4d2e4e57de33" }
            }
        }
    }

    /**
     * The message lambda is always called once for the main log line. When the branch below
     * passes, it is called again and that result is discarded.
     */
    private fun log(level: HyperLogger.Level, message: () -> String) {
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder.append(logTag()).append(" - "), message(), " ", logger, level)
        // The logcat mirror only builds its tag and message for hosts in the SDK's own package.
        if (!FeatureFlags.lazyFalse || level == HyperLogger.Level.ERROR) {
            // For error-level calls this block runs whatever FeatureFlags.lazyFalse holds, because
            // of the level check in the condition.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            // Both the debug flag and a matching package name are needed. An empty package name
            // from a failed lookup never matches.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
                message()
            }
        }
    }

    /**
     * Derives a tag from the first stack-trace element's class name after its last dot. It falls
     * back to this class's canonical name and then to N/A, and removes whatever
     * ClassNamePatterns.anonymousClass matches.
     */
    private fun logTag(): String {
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        // Only a class name that the pattern finds is rewritten. Every match is removed, not just
        // the first.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Older Android versions reject log tags longer than 23 characters.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            // For example, a 30-character tag on API 25 keeps its first 23 characters, while on
            // API 26 it stays 30 characters.
            tag = tag.substring(0, 23)
        }
        return tag
    }


    /*
     *  Finish attempt worker
     */
    fun finishWithResult(captureError: CaptureError) {

        // Log the failure, tagged with the calling class
        val level = HyperLogger.Level.ERROR
        val logger = HyperLogger.getInstance()
        val logBuilder = StringBuilder()
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        val messageBuilder = logBuilder.append(tag).append(" - ")
        // The message is a fixed prefix followed by the error's class name.
        val message = "143dab6c24c29ed09b671c5b7fec1e49e92a4f01c2669d9c568126c1b50f89ed" +
            captureError::class.simpleName
        MessageLogUtil.logMessage(messageBuilder, message, " ", logger, level)
        FeatureFlags.lazyFalse

        // The same reflective package lookup as elsewhere, giving an empty string when it fails.
        // The block it guards computes values and discards them.
        val packageName = runCatching {
            val application = Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication")
                .invoke(null)
            (application as Application).packageName
        }.getOrDefault("")
        // Inside the SDK's own package the tag and message are worked out a second time
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: FaceFragment::class.java.canonicalName ?: "N/A"
            val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
            if (debugMatcher.find()) {
                debugTag = debugMatcher.replaceAll("")
            }
            if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                debugTag = debugTag.substring(0, 23)
            }
            captureError::class.simpleName
        }

        // Error Handling
        val (errorCode, errorMessage) = when (captureError) {
            is CaptureError.Unknown -> Pair(
                103, "User cancelled"
            )
            is CaptureError.CaptureTimeout -> Pair(
                115,
                "Capture Time Out"
            )
            is CaptureError.MaxAttemptsReached -> Pair(
                113,
                getString(R.string.hk_blurry_face_detection_error)
            )
            // A cancellation is the user's, not a blurry face.
            is CaptureError.Cancelled -> Pair(103, "User cancelled")
            is CaptureError.CameraError -> {
                // A camera error is split by its message text, ignoring case. "Camera permission
                // denied" gives 106 and "Camera in use" gives 104. In both cases the camera
                // error's own message is reported unchanged.
                if (captureError.message.contains("permission", ignoreCase = true)) {
                    Pair(106, captureError.message)
                } else {
                    Pair(104, captureError.message)
                }
            }
            // The other errors get fixed pairs: Unknown and Cancelled give 103, CaptureTimeout
            // 115, MaxAttemptsReached 113 with the localized blurry-face text, and Dismissed 128.
            CaptureError.Dismissed -> Pair(
                128,
                "SDK closed by the user"
            )
        }

        // Analytics
        val analyticsTracker = faceViewModel.value.analyticsTracker
        // Records the end of the selfie flow with the mapped code and message. timeSpent is the
        // current time minus the tracker's session start, so a session that started at 1,000 ms
        // and ends at 16,000 ms reports 15000.
        analyticsTracker.trackEvent(
            "Selfie Flow Ended",
            "errorCode" to errorCode.toString(),
            "errorMessage" to errorMessage,
            "timeSpent" to System.currentTimeMillis() - analyticsTracker.sessionStartMillis,
        )

        // userCancelled is true only for code 103, which CaptureError.Unknown and Cancelled produce. If
        // the host activity is not HKWebCoreActivity, this response is never delivered.
        val hv: FaceNativeResponse = FaceNativeResponse(
            errorMessage = errorMessage,
            errorCode = errorCode,
            userCancelled = errorCode == 103
        )

        // Send result
        (activity as? HKWebCoreActivity)?.onWebViewResponseReceived(hv)
    }


    /**
     * Sends PermissionGranted right away when CAMERA is already held. Otherwise it shows the
     * system prompt, and the result arrives in permissionLauncher.
     */
    private fun checkCameraPermission() {
        logDebug(" - cc85833e86a2f3ad72022ecfa2f4ac2deb9d0a5faf5e7a2f1b2a7af3c4d1da26 ")
        // Already granted: no dialog is shown, and the analytics event records that access was
        // already present.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED)
        {
            logDebug(" - 20a97fb5badec6646ed8d1f792a593fdc8fab1abcfd361bbae52e3e3b8778b4c ")
            // Camera access already granted, track analytics
            HyperKycAnalytics.logEvent(
                "Camera Access Already present",
                mutableMapOf("module" to "selfie")
            )
            faceViewModel.value.handleEvent(FaceEvent.PermissionGranted)
        } else {
            // The prompt analytics event is logged when a rationale is due or on the first request
            // in this process. After a permanent denial neither holds, so the event is skipped,
            // but the request is still launched.
            logDebug(" - ec6f7a58e3e88411066de83cc1b2a09284a6bfd61dff8414f85c27ab270afb18 ")
            // camera permission not granted
            // Show rationale if required, or if first time permission is requested
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || !cameraPermissionRequested) {
                // track permission prompt view analytics
                val source = "requestCameraPermission"
                HyperKycAnalytics.logEvent(
                    "Camera Permission Prompt Shown",
                    mutableMapOf("source" to source, "module" to "selfie")
                )
            }
            // Set before launching, so any later call in the same process is no longer treated as
            // the first request.
            cameraPermissionRequested = true
            // Launching is unconditional in this branch. A denial, including one Android returns
            // without showing a dialog, goes on to PermissionRequester.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }


    // Inflates the layout into the container. An empty container gets the view directly;
    // otherwise the previous child is transitioned out and the new view in.
    fun inflateLayout(layoutRes: Int): View {
        // Logs the transition flag that inflateLayout forwards to the enter and exit animations.
        logDebug {
            "c3b83ca6db348c84ab68c370fbc7a3b644fc41e246cd4cbdcd45874a473a0021$isActive"
        }
        // Only the first child counts. For example, with the consent screen showing, an
        // instructions layout is added after it, the consent view exits and the new view enters.
        val childAt = binding.container.getChildAt(0)
        val wasEmpty = childAt == null
        logDebug {
            "b923ed9d81b095ddc006a88d4f1d443b264a02a514562080ae6f1796f7014851$wasEmpty"
        }
        // Inflated with the container as parent but not attached, so the container's layout params
        // apply and the view is added only in the branch below.
        val viewToInflate = layoutInflater.inflate(layoutRes, binding.container, false)
        if (wasEmpty) {
            logDebug {
                "10126aaf78b38146246dc9f35a3be9d22ef8bb4e0349d189b7db3392108487a4${wasEmpty}ba5ec51d07a4ac0e951608704431d59a02b21a4e951acc10505a8dc407c501ee"
            }
            // This clear runs only when no first child exists.
            binding.container.removeAllViews()
            binding.container.addView(viewToInflate)
        } else {
            // The new view is added before the exit starts, so the old and new screens are both in
            // the container during the transition. This method does not remove the old child
            // itself.
            binding.container.addView(viewToInflate)
            logDebug { "9babfdf372076b9e5503d859d1f59403b392737b02f76781467e1177c7e11451" }
            if (childAt != null) {
                ViewUtils.exit(childAt, isActive)
            }
            // The enter transition runs only when a previous child existed. A first screen appears
            // without it.
            ViewUtils.enter(viewToInflate, isActive)
        }
        logDebug { "9257d3dd46efb9177a7b6c23c3d9c0bcb5cdd8633e7b029ce30833e774aab1a1" }
        // Returned so the caller can bind the screen and wire its top bar on this exact view.
        return viewToInflate
    }

    // Writes a debug line prefixed with the calling class name.
    private inline fun logDebug(message: () -> String?) {
        val level = Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = logTag()
        // The tag is resolved before the message lambda runs.
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName =
                runCatching {
                    (
                        Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication")
                            .invoke(null) as Application
                    ).packageName
                }.getOrDefault("")
            // Only resolves a tag again, so nothing more is logged.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
            }
        }
    }


    /**
     * Logs, removes every screen view from the container, then logs again.
     */
    fun logAndClearViews() {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder, tag, " - d1991b7075f957819cc4473c39c1208100b79375b0440b5f98603f489f4f99b8 ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host application, or "" when it cannot be resolved
            val packageName = runCatching {
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var innerTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: FaceFragment::class.java.canonicalName
                    ?: "N/A"
                val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                if (innerMatcher.find()) {
                    innerTag = innerMatcher.replaceAll("")
                }
                if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    innerTag.substring(0, 23)
                }
            }
        }

        // Only the views are removed. bindingView keeps its reference until the next
        // onStateTransition or onDestroyView stops it.
        binding.container.removeAllViews()

        val clearedBuilder = StringBuilder()
        var clearedTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        val clearedMatcher = ClassNamePatterns.anonymousClass.matcher(clearedTag)
        if (clearedMatcher.find()) {
            clearedTag = clearedMatcher.replaceAll("")
        }
        if (clearedTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            clearedTag = clearedTag.substring(0, 23)
        }
        // Uses a new builder but reuses the logger and debug level from the first log line.
        MessageLogUtil.logMessage(clearedBuilder, clearedTag, " - f47968db26eae03a43c8f01ecc5c613084a81289ce4a863d45513d6c63bf66dc ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host application, or "" when it cannot be resolved
            val packageName = runCatching {
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var innerTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: FaceFragment::class.java.canonicalName
                    ?: "N/A"
                val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                if (innerMatcher.find()) {
                    innerTag = innerMatcher.replaceAll("")
                }
                if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    innerTag.substring(0, 23)
                }
            }
        }
    }

    /**
     * Renders one navigation step: a state with a view gets its screen inflated into the container
     * (the previous screen is stopped), the others run their step in logAndClearViews.
     */
    fun onStateTransition(navResult: NavigationResult<FaceModuleState>) {
        // Handles one navigation result from the view model: states without a view go to
        // logAndClearViews, and states with a view get a screen.
        val state = navResult.state
        // States without a view never touch bindingView, so any started screen stays started.
        if (!state.hasView()) {
            logAndClearViews(state)
            return
        }
        // Read once and shared by every screen built below.
        val viewModel = faceViewModel.value
        val screen: BaseBindingView<*> = when (state) {
            is FaceModuleState.Consent -> {
                // Each branch inflates its layout first and wires the top bar on that view, then
                // binds the layout to the screen class that drives it.
                val view = inflateLayout(R.layout.hk_view_face_consent)
                setupTopBarForState(state, view)
                FaceConsentView(ConsentRetryBinding.bind(view), viewModel, state, config)
            }
            is FaceModuleState.Instructions -> {
                val view = inflateLayout(R.layout.hk_view_face_instructions)
                setupTopBarForState(state, view)
                FaceInstructionsView(FaceInstructionsBinding.bind(view), viewModel, state, config)
            }
            is FaceModuleState.Capture -> {
                val view = inflateLayout(R.layout.hk_view_face_capture)
                setupTopBarForState(state, view)
                // The capture screen gets no state, unlike the consent, instructions, review and
                // retake screens.
                FaceCaptureView(CameraBinding.bind(view), viewModel, config)
            }
            is FaceModuleState.Review -> {
                val view = inflateLayout(R.layout.hk_view_face_result)
                setupTopBarForState(state, view)
                FaceReviewView(ErrorScreenBinding.bind(view), viewModel, state, config)
            }
            is FaceModuleState.Retake -> {
                val view = inflateLayout(R.layout.hk_view_face_retake)
                setupTopBarForState(state, view)
                // The retake layout is wrapped by FaceViewBinder. Its viewContainer's first child
                // is bound as an ErrorScreenBinding, so that child must carry that layout.
                val sheet = FaceViewBinder(view)
                RetakeScreen(ErrorScreenBinding.bind(sheet.viewContainer.getChildAt(0)), viewModel, state, config, sheet)
            }
            else -> return
        }
        // The old screen is stopped only after the new layout has been inflated, and before the
        // new screen starts, so two screens never run at once.
        bindingView?.stop()
        bindingView = screen
        screen.start()
    }

    companion object {

        /**
         * The argument key that the faceCapture lazy reads from.
         */
        private const val FACE_CAPTURE_KEY = "faceCapture"

        /**
         * Kept in the companion object, so the value is shared by every instance of this fragment
         * in the process.
         */
        var isRunning = false

        /**
         * Lives for the whole process, so after the first prompt later instances of this fragment
         * no longer count as a first request.
         */
        private var cameraPermissionRequested = false
    }
}

// Builds a log tag from the calling class (or the fallback), strips what the class-name pattern
// matches and keeps it to 23 characters below API 26.
private fun logTag(fallback: String?): String {
    // The top-level variant takes its fallback as a parameter. A blank-free class name such as
    // FaceFragment passes through whole unless the pattern matches part of it.
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: fallback
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Truncation depends on both conditions, so a long tag is shortened only below API 26.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

// Only prepares the tag and message when debug logs are on inside a co.belrabex app; nothing is printed.
private fun tracePlatformLog(fallbackTag: String?, detail: String?) {
    // Computes the package name reflectively. A failed lookup gives an empty string, which never
    // matches, so nothing below runs.
    val packageName = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
            .invoke(null) as Application).packageName
    }.getOrDefault("")
    // Both the debug flag and a package name containing co.belrabex are required.
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        // The tag and the detail text are both built and then discarded.
        logTag(fallbackTag)
        // A null detail adds nothing, and a present one is prefixed with a newline, the same
        // format the error log in faceCapture uses.
        detail?.let { "\n$it" }
    }
}
