/*
 * Shows the barcode-capture step of a workflow by swapping the contents of one container whenever
 * the view model's module state changes. A BarcodeCapture read from the arguments is passed to the
 * Koin-built view model. onInitialize starts collectors on the view lifecycle: module states go to
 * renderModuleState, scan states go to the active scanner presenter, and view-model responses go
 * to HKWebCoreActivity. Each rendered state detaches the previous presenter before building a new
 * one from a freshly inflated layout. Camera permission goes through two activity-result
 * launchers, and failures become coded BarcodeNativeResponse results for the host.
 */
package co.belrabex.hyperkyc.ui.barcode

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import co.belrabex.hyperkyc.BackNavigator
import co.belrabex.hyperkyc.BarcodeError
import co.belrabex.hyperkyc.BarcodeFragmentBinding
import co.belrabex.hyperkyc.BarcodeScannerBinding
import co.belrabex.hyperkyc.BarcodeViewModel
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.BarcodeCameraPermissionHandler
import co.belrabex.hyperkyc.BaseBindingScreen
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.InstructionsBinding
import co.belrabex.hyperkyc.InstructionsViewHolder
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.PermissionRequester
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.TopBarBinding
import co.belrabex.hyperkyc.onSafeClick
import co.belrabex.hyperkyc.viewBinding
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeEvent
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import co.belrabex.hyperkyc.ui.barcode.overlay.BarcodePortHoleView
import co.belrabex.hyperkyc.ui.barcode.views.BarcodeScannerView
import co.belrabex.hyperkyc.ui.barcode.views.ScanningIndicator
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.showBackButton
import co.belrabex.hyperkyc.showCloseButton
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.BarcodeNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.Koin
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import androidx.fragment.app.Fragment
import kotlinx.coroutines.flow.filterNotNull
import co.belrabex.hyperkyc.KoinViewModelFactory
import androidx.fragment.app.viewModels

/**
 * At most one presenter is held at a time. The isAttached flag gates both ends of its life: setup
 * runs only when the flag is false and detach only when it is true, so each runs once per
 * presenter object.
 */
class BarcodeFragment : BaseWebCoreFragment(R.layout.hk_fragment_barcode),
    KoinComponentHolder {

    /**
     * Resolved on first use, which has to come after the arguments are attached. API 33 and newer
     * use the typed getParcelable overload, and older releases use the deprecated one with a cast.
     */
    private val barcodeCaptureArgs: WorkflowUIState.BarcodeCapture by lazy {
        val arguments = requireArguments()
        val key = "barcodeCapture"
        // On old releases the cast throws for both a null entry and a wrong type, so runCatching
        // catches both and the failure can be logged. On API 33 a missing entry gives null instead
        // of throwing.
        val result = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                arguments.getParcelable(key, WorkflowUIState.BarcodeCapture::class.java)
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable<Parcelable>(key) as WorkflowUIState.BarcodeCapture
            }
        }
        // Only a thrown failure is logged. It goes through traceLog's error branch, which adds the
        // exception's localized message on a new line.
        result.exceptionOrNull()?.let { error ->
            arguments.traceLog(Level.ERROR, error) {
                "e1c0afe8c24f723cb36918816b65830623ae9b7bc7dbe9508520da14780ece1abarcodeCapture"
            }
        }
        // A null from either path throws here, so the fragment cannot continue without a
        // BarcodeCapture under the key.
        result.getOrNull()!!
    }

    private val binding by viewBinding(BarcodeFragmentBinding::bind)
    /**
     * The presenter of the state now shown. It is null between states, after a Failed state and
     * after onDestroyView. Scan states reach it only while it is a BarcodeScannerView.
     */
    private var presenter: BaseBindingScreen<*>? = null

    /**
     * Built by Koin with barcodeCaptureArgs as its parameter, so the first access to the view
     * model also reads the fragment arguments.
     */
    private val barcodeViewModel by viewModel<BarcodeViewModel> { parametersOf(barcodeCaptureArgs) }

    @Suppress("unused")
    private val config: ThemeStyler by inject()
    private val service: FeatureConfig by inject()
    private val viewBinding: BarcodeFragmentBinding by viewBinding(BarcodeFragmentBinding::bind)
    /**
     * The same view model instance as barcodeViewModel (one per fragment and class), for the
     * permission listener; the factory is used only if nothing created it before.
     */
    internal val viewModel by viewModels<BarcodeViewModel>(
        factoryProducer = { KoinViewModelFactory(getKoin(), BarcodeViewModel::class.java, null) },
    )

    /**
     * Every inject() delegate here, and the factory of the viewModels delegate, resolve from
     * KoinInstance.koin.
     */
    override fun getKoin(): Koin {
        return KoinInstance.koin
    }

    /**
     * Its remoteConfig.useBranding flag both shows or hides the branding layout and is passed to
     * the permission requester.
     */
    private val hkConfig: FeatureConfig by inject()
    /**
     * Applies background, logo and icon styling, and is handed to each presenter built in
     * renderModuleState.
     */
    private val hkConfigUiBinding: ThemeStyler by inject()
    private val permissionRequester = PermissionRequester()

    /**
     * Registered while the fragment is constructed, as activity-result launchers must be
     * registered before the fragment is created. A grant sends PermissionGranted. A denial hands
     * CAMERA to PermissionRequester with the capture's text configs (null if they are not a String
     * map), the branding flag and the qrCapture_cameraAccess text key.
     */
    internal val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            traceLog(Level.DEBUG) { "ad49205af24ec9bcc1b056a1a6089e6a9c8cb29d4802e479b1f4795e76ba4d30$it" }
            if (it) {
                barcodeViewModel.onEvent(BarcodeEvent.PermissionGranted)
            } else {
                @Suppress("UNCHECKED_CAST")
                permissionRequester.requestPermission(
                    Manifest.permission.CAMERA,
                    barcodeCaptureArgs.textConfigs as? Map<String, String>,
                    requireActivity(),
                    BarcodeCameraPermissionHandler(this),
                    hkConfig.remoteConfig.useBranding,
                    textConfigKey = "qrCapture_cameraAccess"
                )
            }
        }
    /**
     * Ignores the returned result code and checks CAMERA again once the started activity returns.
     * If it is granted, PermissionGranted is sent; otherwise the system request is launched
     * through permissionLauncher again.
     */
    val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            traceLog(Level.DEBUG) { "347fdf8fed5fee69e457c10342258f18324d89f0e728126b729a412fa9094656" }
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                traceLog(Level.DEBUG) { "deed6360ad2fbbc7492b8d396b3482974e7fbc3d802dc9a3230e68334726bb4a" }
                barcodeViewModel.onEvent(BarcodeEvent.PermissionGranted)
            } else {
                traceLog(Level.DEBUG) { "73d472c56caddd0b83599cafdb36743c90d47febfaf129e0f444315a5af7e634" }
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

    /**
     * Back is not handled directly. It becomes a NavigateBack event, and the view model chooses
     * the next state.
     */
    override fun goBack() {
        barcodeViewModel.onEvent(BarcodeEvent.NavigateBack)
    }

    /**
     * Styling and branding visibility are set on the root before the collectors start, so the
     * first state rendered into the container already sits on the styled root.
     */
    override fun onInitialize() {
        traceLog(Level.DEBUG) { "3dcbdd54eb1ef8f3529f13201998a8e15804003f2e8f691f6c8d08a60654942a" }
        hkConfigUiBinding.applyBackground(binding.root)
        binding.layoutBranding.rootLayout.isVisible = hkConfig.remoteConfig.useBranding
        observeModuleState()
        traceLog(Level.DEBUG) { "0cb907f8b5584670707ddbebfdd88642f77b08c3a53e86a80585bb8faa17f45c" }
        observeScanModuleState()
    }

    /**
     * Searches the state view that was just inflated for the top bar; if the layout has none,
     * nothing is wired. The back click always calls goBack, even when the back button is hidden by
     * qrConfig.
     */
    fun setupTopBar(view: View) {
        traceLog(Level.DEBUG) { "5451308516b113b4613717fba034231131510979bd4fb92c414544275697d0f2" }
        view.findViewById<View>(R.id.hkLayoutTopBar)?.let { topBar ->
            TopBarBinding.bind(topBar).let { topBarBinding ->
                topBarBinding.ivBack.onSafeClick {
                    goBack()
                }
                topBarBinding.ivBack.isVisible = barcodeCaptureArgs.qrConfig.showBackButton()
                topBarBinding.traceLog(Level.DEBUG) {
                    "d9f78d1cc5f640ac2024cdadc952ac77517d956b6a30e408a302d1086b756922" +
                        topBarBinding.ivBack.isVisible
                }
                hkConfigUiBinding.applyLogo(topBarBinding.ivClientLogo)

                // The close button is shown, styled and given a CancelSdk listener only when
                // qrConfig allows it; otherwise it is just hidden.
                if (barcodeCaptureArgs.qrConfig.showCloseButton()) {
                    topBarBinding.ivClose.isVisible = true
                    hkConfigUiBinding.applySecondaryIcon(topBarBinding.ivClose)

                    topBarBinding.ivClose.onSafeClick {
                        barcodeViewModel.onEvent(BarcodeEvent.CancelSdk)
                    }
                } else {
                    topBarBinding.ivClose.isVisible = false
                }
            }
        }
        traceLog(Level.DEBUG) { "2631e6e3ff5f8bc567810ca17429302a1bbdeeb6f31451793b9021c6f809e6e8" }
    }

    /**
     * Collecting on the viewLifecycleOwner scope stops when the view is destroyed, so
     * renderModuleState never runs against a destroyed binding.
     */
    private fun observeModuleState() {
        viewLifecycleOwner.lifecycleScope.launch {
            barcodeViewModel.moduleState.collect { renderModuleState(it) }
        }
    }

    /**
     * Scan states are dropped while the presenter is null or an instructions presenter, so they
     * reach only a scanner that is currently shown.
     */
    private fun observeScanModuleState() {
        viewLifecycleOwner.lifecycleScope.launch {
            barcodeViewModel.scanModuleState.collect { scanState ->
                (presenter as? BarcodeScannerView)?.onScanModuleState(scanState)
            }
        }
        // A scan, skip or camera error response goes to the host activity.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collects through the viewModels delegate. Each response is logged twice, once with
            // the coroutine scope as fallback tag receiver and once with the fragment, then
            // forwarded. Without an HKWebCoreActivity host the response is dropped.
            viewModel.eventFlow.collect { response ->
                this.logDebug { "419a0ef589fa0411298b60f6bf1a54b169758746dfa5f5c3efc42f9298f40072" }
                this@BarcodeFragment.logDebug { "1c1b5e383cffd6db85af09c2e26e2a5ba22232d204468d7fb7fa502994b8b6f6" }
                (activity as? HKWebCoreActivity)?.onWebViewResponseReceived(response)
            }
        }
    }

    /**
     * Every call first detaches and clears the current presenter, so rendering the same state
     * twice rebuilds it from scratch. Instructions and Scanning inflate a layout into the
     * container. RequestPermission empties the container and checks CAMERA. Failed reports a coded
     * error. Any other state leaves the container as it was.
     */
    fun renderModuleState(state: BarcodeModuleState) {
        // Clean up current presenter before rendering new state
        presenter?.let { currentPresenter ->
            if (currentPresenter.isAttached) {
                currentPresenter.isAttached = false
                currentPresenter.detach()
            }
        }
        presenter = null

        when (state) {
            is BarcodeModuleState.Instructions -> {
                // attachToRoot is false, so the container's layout params are used for inflation
                // but the view is added only after removeAllViews drops the previous state's view.
                layoutInflater.inflate(
                    R.layout.hk_view_barcode_instruction,
                    binding.container,
                    false
                ).also { view ->
                    binding.container.removeAllViews()
                    binding.container.addView(view)

                    setupTopBar(view)

                    // Bind the inflated layout; a missing child view is reported by its resource name
                    val btnProceed = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnProceed)
                        ?: throw NullPointerException(
                            "Missing required view with ID: " + view.resources.getResourceName(R.id.btnProceed)
                        )
                    val topBar = ViewBindings.findChildViewById<View>(view, R.id.hkLayoutTopBar)
                        ?: throw NullPointerException(
                            "Missing required view with ID: " + view.resources.getResourceName(R.id.hkLayoutTopBar)
                        )
                    // The returned binding is not kept; the top bar's listeners were already set
                    // by setupTopBar above.
                    TopBarBinding.bind(topBar)
                    val lavInstructions =
                        ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.lavInstructions)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + view.resources.getResourceName(R.id.lavInstructions)
                            )
                    val tvSubtitle = ViewBindings.findChildViewById<TextView>(view, R.id.tvSubtitle)
                        ?: throw NullPointerException(
                            "Missing required view with ID: " + view.resources.getResourceName(R.id.tvSubtitle)
                        )
                    val tvTitle = ViewBindings.findChildViewById<TextView>(view, R.id.tvTitle)
                        ?: throw NullPointerException(
                            "Missing required view with ID: " + view.resources.getResourceName(R.id.tvTitle)
                        )

                    // The cast assumes the layout's root is a ConstraintLayout. The isAttached
                    // guard runs setupViews, setupListeners and setupObservers once each, in that
                    // order, on the new presenter.
                    presenter = InstructionsViewHolder(
                        InstructionsBinding(
                            view as ConstraintLayout,
                            btnProceed,
                            lavInstructions,
                            tvSubtitle,
                            tvTitle
                        ),
                        barcodeViewModel,
                        state,
                        hkConfigUiBinding
                    ).also { presenter ->
                        if (!presenter.isAttached) {
                            presenter.isAttached = true
                            presenter.setupViews()
                            presenter.setupListeners()
                            presenter.setupObservers()
                        }
                    }
                }
            }

            is BarcodeModuleState.RequestPermission -> {
                // The container is emptied so no previous layout stays visible while the
                // permission step runs. If CAMERA is already held, the grant is reported at once
                // without a dialog; otherwise the launcher asks, and its callback continues the
                // flow.
                traceLog(Level.DEBUG) { "f510a34cb8f335eab426fe1969bf4c82bfda0f236eb7e01b0a1225da10df73e6" }
                traceLog(Level.DEBUG) { "cc85833e86a2f3ad72022ecfa2f4ac2deb9d0a5faf5e7a2f1b2a7af3c4d1da26" }
                binding.container.removeAllViews()
                traceLog(Level.DEBUG) { "033c7841123390f40c6190068eacc58080d6e2cf0c9275cc06b96b86c8964a77" }
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    traceLog(Level.DEBUG) { "3407f175f5754a89d562cef4df53ebda053a55f1f46b164b90841b20dc3f46b4" }
                    barcodeViewModel.onEvent(BarcodeEvent.PermissionGranted)
                } else {
                    traceLog(Level.DEBUG) { "ec6f7a58e3e88411066de83cc1b2a09284a6bfd61dff8414f85c27ab270afb18" }
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }

            is BarcodeModuleState.Scanning -> {
                // The same steps as Instructions, using the scanner layout: top bar, required
                // child lookups, then a BarcodeScannerView that also receives scan states from
                // observeScanModuleState.
                layoutInflater.inflate(R.layout.hk_view_barcode_scanner, binding.container, false)
                    .also { view ->
                        binding.container.removeAllViews()
                        binding.container.addView(view)

                        setupTopBar(view)

                        // Bind the inflated layout; a missing child view is reported by its resource name
                        val btnSkip = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnSkip)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + view.resources.getResourceName(R.id.btnSkip)
                            )
                        val cameraContainer = ViewBindings.findChildViewById<FrameLayout>(view, R.id.cameraContainer)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + view.resources.getResourceName(R.id.cameraContainer)
                            )
                        val topBar = ViewBindings.findChildViewById<View>(view, R.id.hkLayoutTopBar)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + view.resources.getResourceName(R.id.hkLayoutTopBar)
                            )
                        TopBarBinding.bind(topBar)
                        val scanningIndicator =
                            ViewBindings.findChildViewById<ScanningIndicator>(view, R.id.scanningIndicator)
                                ?: throw NullPointerException(
                                    "Missing required view with ID: " +
                                        view.resources.getResourceName(R.id.scanningIndicator)
                                )
                        val squareOverlay =
                            ViewBindings.findChildViewById<BarcodePortHoleView>(view, R.id.squareOverlay)
                                ?: throw NullPointerException(
                                    "Missing required view with ID: " +
                                        view.resources.getResourceName(R.id.squareOverlay)
                                )
                        val tvSubtitle = ViewBindings.findChildViewById<TextView>(view, R.id.tvSubtitle)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + view.resources.getResourceName(R.id.tvSubtitle)
                            )
                        val tvTitle = ViewBindings.findChildViewById<TextView>(view, R.id.tvTitle)
                            ?: throw NullPointerException(
                                "Missing required view with ID: " + view.resources.getResourceName(R.id.tvTitle)
                            )

                        // The scanner presenter gets the camera container, overlay and indicator
                        // along with the view model, the Scanning state and the styler, and is set
                        // up once behind the same isAttached guard.
                        presenter = BarcodeScannerView(
                            BarcodeScannerBinding(
                                view as ConstraintLayout,
                                btnSkip,
                                cameraContainer,
                                scanningIndicator,
                                squareOverlay,
                                tvSubtitle,
                                tvTitle
                            ),
                            barcodeViewModel,
                            state,
                            hkConfigUiBinding
                        ).also { presenter ->
                            if (!presenter.isAttached) {
                                presenter.isAttached = true
                                presenter.setupViews()
                                presenter.setupListeners()
                                presenter.setupObservers()
                            }
                        }
                    }
            }

            is BarcodeModuleState.Failed -> {
                val failure = state.error
                // Only the simple class name of the error type is appended to the log line.
                traceLog(Level.ERROR) {
                    "c47468de97b7e160f34572f7036fd4e7e50a75f746c101cf2f01f270de07e7a2" + failure::class.simpleName
                }

                // Clean up current presenter before returning the result
                presenter?.let { currentPresenter ->
                    if (currentPresenter.isAttached) {
                        currentPresenter.isAttached = false
                        currentPresenter.detach()
                    }
                }
                presenter = null

                // Maps each error type to a code and an optional message. As a value, this when
                // must cover every BarcodeError case. For example, PermissionDenied gives 106 with
                // "Camera permission denied", and ProcessingError gives 104 with a null message.
                val errorAndMessage = when (failure) {
                    is BarcodeError.ProcessingError -> 104 to null
                    is BarcodeError.Unknown -> 104 to "Unknown error"
                    is BarcodeError.PermissionDenied -> 106 to "Camera permission denied"
                    is BarcodeError.SdkClosed -> 128 to "SDK closed by the user"
                    is BarcodeError.UserCancelled -> 103 to "User cancelled"
                }

                // notifyUser is true only for code 103, which only UserCancelled produces. The
                // response reaches the host the same way as view-model responses in
                // observeScanModuleState.
                val error = BarcodeNativeResponse(
                    error = errorAndMessage.second,
                    errorCode = errorAndMessage.first,
                    notifyUser = errorAndMessage.first == 103
                )

                (activity as? HKWebCoreActivity)?.onWebViewResponseReceived(
                    error
                )
            }

            else -> Unit
        }
    }

    /**
     * Presenters hold views of this layout, so they are detached before super.onDestroyView. The
     * isAttached check keeps detach from running a second time on a presenter that
     * renderModuleState already cleaned up.
     */
    override fun onDestroyView() {
        presenter?.let { currentPresenter ->
            if (currentPresenter.isAttached) {
                currentPresenter.isAttached = false
                currentPresenter.detach()
            }
        }
        presenter = null
        super.onDestroyView()
    }

    /**
     * The message lambda runs only when called. Without an error, the line goes through
     * MessageLogUtil with a null message shown as "null ". With an error, the message is followed
     * by the error's localized message on a new line, through LogUtil.
     */
    private inline fun Any.traceLog(level: Level, error: Throwable? = null, message: () -> String?) {
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder().append(logTag()).append(" - ")
        if (error == null) {
            MessageLogUtil.logMessage(builder, message() ?: "null ", " ", logger, level)
        } else {
            builder.append(message()).append(' ')
            LogUtil.logMessage(builder, error.localizedMessage?.let { "\n$it" } ?: "", logger, level)
        }
        val isRelease = FeatureFlags.lazyFalse
        // The package lookup runs when lazyFalse is false, or always for ERROR lines. Any
        // reflection failure yields an empty name, which then fails the contains check below.
        if (!isRelease || level == Level.ERROR) {
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are evaluated again here but not printed
                logTag()
                message()
                error?.localizedMessage
            }
        }
    }
}

// Tag taken from the calling frame's class, falling back to the receiver's class name.
private inline fun Any?.logTag(): String {
    // The element's class name is cut to the part after the last dot; for example,
    // a.b.BarcodeFragment gives BarcodeFragment. If no element is found, the receiver's canonical
    // name is used, which is null for anonymous classes, and in that case the tag falls back to
    // "N/A".
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: this?.javaClass?.canonicalName
        ?: "N/A"
    // Any match of the anonymousClass pattern is stripped from the tag.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Releases below API 26 reject log tags longer than 23 characters, so a 30-character tag keeps
    // only its first 23 there.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

// Logs a debug line through HyperLogger; the extra branch only runs inside the SDK's own package.
private inline fun Any?.logDebug(message: () -> String) {
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    // The tag goes to MessageLogUtil as its own argument, and the message is wrapped as " -
    // message " with trailing space, unlike traceLog, which puts the tag into the builder first.
    MessageLogUtil.logMessage(builder, logTag(), " - ${message()} ", logger, level)
    // Unlike traceLog, this lookup is skipped whenever lazyFalse is set, since every line here is
    // DEBUG. A reflection failure gives an empty name, so the block below does not run.
    if (!FeatureFlags.lazyFalse) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
            message()
        }
    }
}
