package co.belrabex.hyperkyc.ui.face

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.HyperKycAnalytics
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperlogger.HyperLogger

internal class FaceFragment : BaseWebCoreFragment(), KoinComponentHolder {

    private val faceViewModel: FaceCaptureViewModel by viewModels()
    /**
     * Lazy so the web view is read only on first use, after the view exists.
     */
    private val faceCapture: FaceCapture by lazy {
        FaceCapture(
            webView = webView,
            viewModel = faceViewModel,
            lifecycleScope = lifecycleScope
        )
    }

    /**
     * Registered as a property initializer because registration must happen before the fragment
     * reaches the created state.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        isGranted ->
        if (isGranted) faceViewModel.handleEvent(FaceEvent.PermissionGranted)
        else faceViewModel.handleEvent(FaceEvent.PermissionDenied)
    }

    private fun checkCameraPermission() {
        logDebug(" - cc85833e86a2f3ad72022ecfa2f4ac2deb9d0a5faf5e7a2f1b2a7af3c4d1da26 ")
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED)
        {
            logDebug(" - 20a97fb5badec6646ed8d1f792a593fdc8fab1abcfd361bbae52e3e3b8778b4c ")
            // Camera access already granted, track analytics
            HyperKycAnalytics.logEvent(
                "Camera Access Already present",
                mutableMapOf("module" to "selfie")
            )
            faceViewModel.handleEvent(FaceEvent.PermissionGranted)
        } else {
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
            cameraPermissionRequested = true
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Logs a debug message to HyperLogger, tagged with the calling class name
    private fun logDebug(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder, loggingTag(), message, logger, level)
        if (!FeatureFlags.lazyFalse) {
            // If the reflective lookup fails, the package check below fails and nothing goes to
            // logcat.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                loggingTag()
            }
        }
    }

    // Simple name of the calling class, cleaned up and limited to 23 chars below API 26
    private fun loggingTag(): String {
        // Falls back to this class's canonical name, then "N/A", when no caller frame is found.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26, Android rejects log tags longer than 23 characters.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    companion object {
        /**
         * Companion state is shared by every FaceFragment instance for the life of the process, so
         * after the first request it stays true even for new fragments.
         */
        private var cameraPermissionRequested = false
    }
}
