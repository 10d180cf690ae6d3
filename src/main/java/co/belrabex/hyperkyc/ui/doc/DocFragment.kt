/*
 * Runs the document-capture step through the states of DocVM: a collector renders each
 * DocModuleState, either as a screen inflated into viewContainer or, through renderState, as an
 * action with no view. Those actions are the camera permission request, the system file picker and
 * finishing with an error. The three activity-result launchers feed their outcomes back as
 * DocEvents: a granted permission, a settings return, or a picked or cancelled file. The final
 * response, success or error, goes to HKWebCoreActivity. docCapture must be in the arguments
 * before the view model is first built.
 */
package co.belrabex.hyperkyc.ui.doc

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BaseDocBindingFragment
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.DocCameraPermissionHandler
import co.belrabex.hyperkyc.CameraResult
import co.belrabex.hyperkyc.FragmentProvider
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.PermissionRequester
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.TopBarBinding
import co.belrabex.hyperkyc.ViewModelStoreLambda
import co.belrabex.hyperkyc.setDebouncedClick
import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys
import co.belrabex.hyperkyc.ui.doc.models.DocEvent
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.models.DocumentNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.parameter.parametersOf
import java.io.File

/**
 * The document-capture step: reads its WorkflowUIState.DocCapture from the "docCapture" argument,
 * shows one screen per DocModuleState in viewContainer, runs the permission request and the file
 * picker for the view-less states, and hands the step's result to the web-core activity.
 */
internal class DocFragment : BaseWebCoreFragment(R.layout.hk_fragment_doc), KoinComponentHolder {

    /**
     * API 33 and up uses the typed getParcelable; older versions cast the result. A missing or
     * mistyped argument gives null.
     */
    private val docCapture: WorkflowUIState.DocCapture? by lazy {
        arguments?.run {
            if (Build.VERSION.SDK_INT >= 33) {
                getParcelable(DOC_CAPTURE_KEY, WorkflowUIState.DocCapture::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelable<Parcelable>(DOC_CAPTURE_KEY) as? WorkflowUIState.DocCapture
            }
        }
    }

    /**
     * The factory dereferences docCapture with !!, so creating the view model without the argument
     * throws.
     */
    val docViewModel: Lazy<DocVM> = createViewModelLazy(
        DocVM::class,
        ViewModelStoreLambda(FragmentProvider(this)),
        factoryProducer = DocViewModelFactory(this) { parametersOf(docCapture!!) },
    )

    val uiConfig = lazy(ConfigProvider(this))

    /**
     * Read for remoteConfig.useBranding when a denied permission is explained.
     */
    private val hyperKycState: Lazy<FeatureConfig> = lazy(FiProvider(this))

    /** The screen shown for the current state, or null for a state without a view. */
    var webSession: BaseDocBindingFragment<*>? = null

    /**
     * When true, each newly inflated screen fades in.
     */
    var animateTransitions = false

    private val permissionRequester = PermissionRequester()

    /**
     * Built at construction, as activity-result launchers must be. A denial is passed to
     * PermissionRequester with the step's text configs, the branding flag and the key
     * "docCapture_cameraAccess".
     */
    val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                getDocViewModel().handleEvent(DocEvent.PermissionGranted)
            } else {
                permissionRequester.requestPermission(
                    Manifest.permission.CAMERA,
                    docCapture?.textConfigs,
                    requireActivity(),
                    DocCameraPermissionHandler(this),
                    hyperKycState.value.remoteConfig.useBranding,
                    "docCapture_cameraAccess"
                )
            }
        }

    /** Back from the app settings: the grant is read again, and a denial asks once more. */
    val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The grant is checked again because the user may or may not have changed it in
            // settings.
            if (hasCameraPermission()) {
                getDocViewModel().handleEvent(DocEvent.PermissionGranted)
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

    /**
     * A cancelled pick delivers a null uri, which importDocument handles.
     */
    private val documentPickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> importDocument(uri) }

    override fun getKoin(): Koin = KoinInstance.koin

    fun getDocViewModel(): DocVM = docViewModel.value

    override fun onInitialize() {
        // Both collectors run in the view's lifecycle scope, so they stop when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch { ModuleStateObserver(this@DocFragment)(this) }
        viewLifecycleOwner.lifecycleScope.launch { DocStateCollectJob(this@DocFragment).run() }
    }

    /** System back goes through the module's own back handling. */
    override fun goBack() {
        getDocViewModel().handleEvent(DocEvent.NavigateBack)
    }

    override fun onDestroyView() {
        // The current screen is detached before the reference is dropped.
        webSession?.onDetachLogged()
        webSession = null
        super.onDestroyView()
    }

    /** Shows the layout in viewContainer in place of the previous screen. */
    fun inflateContent(layoutRes: Int): View {
        val container = DocFragmentBinder(requireView()).viewContainer
        // Clearing first keeps exactly one screen in the container; inflating with attachToRoot
        // false and then calling addView adds it once.
        container.removeAllViews()
        val view = LayoutInflater.from(container.context).inflate(layoutRes, container, false)
        container.addView(view)
        if (animateTransitions) {
            view.startAnimation(AnimationUtils.loadAnimation(container.context, android.R.anim.fade_in))
        }
        return view
    }

    fun setupTopBar(view: View) {
        val topBar = TopBarBinding.bind(view.findViewById(R.id.hkLayoutTopBar))
        // The back icon shows only when showModuleBackButton is true; a null docCapture hides it.
        topBar.ivBack.isVisible = docCapture?.docConfig?.showModuleBackButton == true
        topBar.ivBack.setDebouncedClick(BackNavigationListener(this))
        topBar.ivClose.isVisible = true
        topBar.ivClose.setDebouncedClick(CancelListener(this))
    }

    /** The states without a screen: each starts the next step or ends the module. */
    fun renderState(state: DocModuleState) {
        val viewModel = getDocViewModel()
        when (state) {
            // With shouldShowInstructionPage true the module goes to the instructions; otherwise
            // it skips straight past them.
            DocModuleState.Initializing -> viewModel.handleEvent(
                if (viewModel.docCapture.docConfig.shouldShowInstructionPage) DocEvent.InstructionsRequested
                else DocEvent.InstructionsCompleted
            )
            is DocModuleState.RequestPermission ->
                if (hasCameraPermission()) viewModel.handleEvent(DocEvent.PermissionGranted)
                else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            // launch throws ActivityNotFoundException when no installed app handles OpenDocument.
            DocModuleState.LaunchDocumentPicker -> try {
                documentPickerLauncher.launch(viewModel.allowedMimeTypes)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    viewModel.textResolver.getConfigValue(DocTextConfigKeys.UPLOAD_NO_SUPPORTED_APP_ERROR),
                    Toast.LENGTH_LONG
                ).show()
                // After the toast the user is returned to the instructions rather than left on a
                // blank state.
                viewModel.handleEvent(DocEvent.InstructionsRequested)
            }
            is DocModuleState.Failed -> finishWithError(state.error)
            // The response of a successful step comes through the view model's events.
            else -> Unit
        }
    }

    /** Copies the picked file into app storage and opens it for review; a cancelled pick returns to the instructions. */
    private fun importDocument(uri: Uri?) {
        if (uri == null) {
            getDocViewModel().handleEvent(DocEvent.InstructionsRequested)
            return
        }
        val resolver = requireContext().contentResolver
        // An unknown type becomes "", which later gets no extension.
        val mimeType = resolver.getType(uri) ?: ""
        val targetDir = File(requireContext().filesDir, "hv").apply { mkdirs() }
        // Only PDFs get an extension, e.g. "doc_source_1700000000000.pdf"; any other type is named
        // without one.
        val extension = if (mimeType == "application/pdf") ".pdf" else ""
        val sourceFile = File(targetDir, "doc_source_${System.currentTimeMillis()}$extension")
        // The copy runs on the IO dispatcher; DocFileImportJob reports back to this fragment.
        lifecycleScope.launch(Dispatchers.IO) {
            with(DocFileImportJob(sourceFile, mimeType, targetDir, resolver, uri, this@DocFragment)) { execute() }
        }
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** Codes as the face module gives them; a camera or upload failure keeps the code it was raised with. */
    private fun finishWithError(error: CameraResult) {
        // Paused or Stopped maps to 103. A CameraError whose message contains "permission" in any
        // case maps to 106, e.g. "Camera Permission denied" gives 106. Any other CameraError takes
        // the view model's errorCode, or 104 when that is null.
        val (code, message) = when (error) {
            CameraResult.Paused, CameraResult.Stopped -> 103 to "User cancelled"
            is CameraResult.CameraError -> when {
                error.message.contains("permission", ignoreCase = true) -> 106 to error.message
                else -> (getDocViewModel().errorCode ?: 104) to error.message
            }
            // Started is not a failure, so no response is sent.
            CameraResult.Started -> return
        }
        // userCancelled is true only for code 103.
        finishWithResponse(
            DocumentNativeResponse(errorCode = code, errorMessage = message, userCancelled = code == 103)
        )
    }

    /**
     * When the host activity is not HKWebCoreActivity, the response is dropped.
     */
    fun finishWithResponse(response: DocumentNativeResponse) {
        (activity as? HKWebCoreActivity)?.onWebViewResponseReceived(response)
    }

    companion object {
        const val DOC_CAPTURE_KEY = "docCapture"
    }
}
