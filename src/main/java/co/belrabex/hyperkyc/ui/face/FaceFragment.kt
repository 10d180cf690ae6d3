package co.belrabex.hyperkyc.ui.face

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Parcelable
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import co.belrabex.hyperkyc.Analytics
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.CameraPermissionHandler
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FaceRepository
import co.belrabex.hyperkyc.FragmentProvider
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LogUtil
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.PermissionRequester
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ViewModelStoreLambda
import co.belrabex.hyperkyc.databinding.HkFragmentFaceBinding
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.viewBinding
import co.belrabex.hyperlogger.HyperLogger
import org.koin.androidx.viewmodel.ext.android.getViewModelFactory
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

// Lazily reads the face capture from the arguments, sets up the view binding, the view model and the
// Koin-backed lazies, and registers the permission and activity result launchers.
internal class FaceFragment :
    BaseWebCoreFragment(R.layout.hk_fragment_face),
    KoinComponentHolder {

    /**
     * Null when arguments are missing or the stored value can't be read as a FaceCapture. The
     * failure is logged and swallowed, so callers see only null.
     */
    private val faceCapture by lazy {
        arguments?.run {
            runCatching {
                // From API 33 the typed overload is used and gives null on a type mismatch. Below
                // that, the cast throws on null or the wrong type, and runCatching turns that into
                // null.
                if (Build.VERSION.SDK_INT >= 33) {
                    getParcelable(FACE_CAPTURE_KEY, WorkflowUIState.FaceCapture::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    getParcelable<Parcelable>(FACE_CAPTURE_KEY) as WorkflowUIState.FaceCapture
                }
            }.onFailure { error ->
                val level = HyperLogger.Level.ERROR
                val logger = HyperLogger.getInstance()
                val builder = StringBuilder()
                val tag = logTag(javaClass.canonicalName)
                LogUtil.logMessage(
                    builder.append(tag)
                        .append(" - e1c0afe8c24f723cb36918816b65830623ae9b7bc7dbe9508520da14780ece1afaceCapture "),
                    error.localizedMessage?.let { "\n$it" } ?: "",
                    logger,
                    level
                )
                FeatureFlags.lazyFalse
                tracePlatformLog(javaClass.canonicalName, error.localizedMessage)
            }.getOrNull()
        }
    }

    private val binding by viewBinding(HkFragmentFaceBinding::bind)

    /**
     * The factory dereferences faceCapture with !!, so building the view model without a valid
     * argument throws NullPointerException instead of yielding a half-set-up model.
     */
    private val faceViewModel: FaceViewModelArgs by createViewModelLazy(
        FaceViewModelArgs::class,
        ViewModelStoreLambda(FragmentProvider(this)),
        { getViewModelFactory<FaceViewModelArgs>(this, parameters = { parametersOf(faceCapture!!) }) }
    )

    private val faceRepository: FaceRepository by inject()

    private val analytics: Analytics by inject()

    private var presenter: BaseBindingView? = null

    private var isActive = true

    /**
     * Both result launchers are registered in field initializers because the Activity Result API
     * requires registration before the fragment is created. Registering later throws
     * IllegalStateException.
     */
    private val activityLauncher = PermissionRequester()

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            val tag = logTag(javaClass.canonicalName)
            MessageLogUtil.logMessage(
                builder.append(tag).append(" - "),
                "ad49205af24ec9bcc1b056a1a6089e6a9c8cb29d4802e479b1f4795e76ba4d30$isGranted",
                " ",
                logger,
                level
            )
            if (!FeatureFlags.lazyFalse) {
                tracePlatformLog(javaClass.canonicalName, null)
            }
            // A grant goes straight to the view model. A denial is passed to the
            // PermissionRequester with the text configs, which become null if they are not a Map.
            if (isGranted) {
                faceViewModel.handleEvent(FaceEvent.PermissionGranted)
            } else {
                activityLauncher.requestPermission(
                    Manifest.permission.CAMERA,
                    faceCapture!!.textConfigs as? Map<String, String>,
                    requireActivity(),
                    CameraPermissionHandler(this),
                    analytics.config.useBranding,
                    "faceCapture_cameraAccess"
                )
            }
        }

    /**
     * The result code and intent are ignored. The camera permission is read again, because only
     * the current grant state matters after returning.
     */
    private val activityResultLauncher =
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
            val isGranted = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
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
                faceViewModel.handleEvent(FaceEvent.PermissionGranted)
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
                // If still denied, the system permission request runs again and its callback above
                // decides the next step.
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

    companion object {

        /**
         * This key must match the one used when the arguments bundle is filled, or faceCapture
         * stays null.
         */
        private const val FACE_CAPTURE_KEY = "faceCapture"

        var isRunning = false
    }
}

// Builds a log tag from the calling class (or the fallback), strips what the class-name pattern
// matches and keeps it to 23 characters below API 26.
private fun logTag(fallback: String?): String {
    // The simple name of the calling class is preferred, then the given fallback, and "N/A" when
    // both are null.
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: fallback
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Below API 26, Android rejects log tags longer than 23 characters. A 30-character name keeps
    // only its first 23.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

// Only prepares the tag and message when debug logs are on inside a co.belrabex app; nothing is printed.
private fun tracePlatformLog(fallbackTag: String?, detail: String?) {
    // Reading the package goes through a hidden platform class by reflection. Any failure gives
    // "", which never passes the package check below.
    val packageName = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
            .invoke(null) as Application).packageName
    }.getOrDefault("")
    // Both the debug flag and a package name containing co.belrabex are required.
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        logTag(fallbackTag)
        detail?.let { "\n$it" }
    }
}
