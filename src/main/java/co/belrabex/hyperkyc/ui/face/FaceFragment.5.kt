package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import androidx.fragment.app.viewModels
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.CaptureError
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.webCore.models.FaceNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger

internal class FaceFragment : BaseWebCoreFragment(), KoinComponentHolder {

    // View model of the face capture flow, holding the analytics tracker
    private val faceViewModel: FaceCaptureViewModel by viewModels()

    private val configLazy: Lazy<ThemeStyler> = lazy { ThemeStyler() }

    var isActive = false

    /*
     *  Finish attempt worker
     */
    fun finishWithResult(captureError: CaptureError) {

        // Log the failure, tagged with the calling class
        val level = HyperLogger.Level.ERROR
        val logger = HyperLogger.getInstance()
        val logBuilder = StringBuilder()
        // Falls back to this class's canonical name, then to "N/A", when no caller frame is found.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Before API 26 android.util.Log rejects tags longer than 23 characters, so the tag is cut
        // to 23 there and left whole on newer versions.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        val messageBuilder = logBuilder.append(tag).append(" - ")
        val message = "143dab6c24c29ed09b671c5b7fec1e49e92a4f01c2669d9c568126c1b50f89ed" +
            captureError::class.simpleName
        MessageLogUtil.logMessage(messageBuilder, message, " ", logger, level)
        FeatureFlags.lazyFalse

        // If the application cannot be reached by reflection, the package name is empty and the
        // debug branch below is skipped.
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
            is CaptureError.MaxAttemptsReached, is CaptureError.Cancelled -> Pair(
                113,
                getString(R.string.hk_blurry_face_detection_error)
            )
            is CaptureError.CameraError -> {
                // The match ignores case, so a message such as "Camera Permission denied" gives
                // 106. Other camera errors give 104.
                if (captureError.message.contains("permission", ignoreCase = true)) {
                    Pair(106, captureError.message)
                } else {
                    Pair(104, captureError.message)
                }
            }
            CaptureError.Dismissed -> Pair(
                128,
                "SDK closed by the user"
            )
        }

        // Analytics
        val analyticsTracker = faceViewModel.analyticsTracker
        // timeSpent is in milliseconds. A startTime of 1000 read at 4500 gives 3500.
        analyticsTracker.track(
            "Selfie Flow Ended",
            "errorCode" to errorCode.toString(),
            "errorMessage" to errorMessage,
            "timeSpent" to System.currentTimeMillis() - analyticsTracker.startTime,
        )

        // userCancelled is true only for code 103, which only CaptureError.Unknown produces. If
        // the host activity is not HKWebCoreActivity, this response is never delivered.
        val hv: FaceNativeResponse = FaceNativeResponse(
            errorMessage = errorMessage,
            errorCode = errorCode,
            userCancelled = errorCode == 103
        )

        // Send result
        (activity as? HKWebCoreActivity)?.onFaceFragmentCompleted(hv)
    }

    /**
     * The ThemeStyler is built on the first call and the same instance is returned after that.
     */
    fun getConfig(): ThemeStyler {
        return configLazy.value
    }

    companion object
}
