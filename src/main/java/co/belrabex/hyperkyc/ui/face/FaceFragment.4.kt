package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import android.view.ViewGroup
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.BaseRotationHandler
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FragmentViewBindingProperty
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperlogger.HyperLogger

internal class FaceFragment :
    BaseRotationHandler(),
    KoinComponentHolder {

    companion object

    val binding: FaceFragmentBinding by FragmentViewBindingProperty(FaceFragmentBinding::bind)

    private val faceCapture: FaceCaptureProvider by inject()

    private var bindingView: BaseBindingView? = null

    /** Logs the new face-module state and runs the step that belongs to it. */
    fun logAndClearViews(state: FaceModuleState) {
        log(HyperLogger.Level.DEBUG) {
            "ccfb16a884d5009b8abc764267108f2503d639b7a133175dd6e5927cee63a24d${state::class.simpleName}"
        }
        when (state) {
            is FaceModuleState.RequestPermission -> {
                log(HyperLogger.Level.DEBUG) { "d3dded7a853cbd33007febfd2d928f3f602c729f5c0c47d0aa57bd8c21e53cdd" }
                (binding.container as ViewGroup).removeAllViews()
                log(HyperLogger.Level.DEBUG) { "033c7841123390f40c6190068eacc58080d6e2cf0c9275cc06b96b86c8964a77" }
                checkCameraPermission()
            }

            is FaceModuleState.Initializing -> {
                log(HyperLogger.Level.DEBUG) { "7e83ef2314bc479340e8e194d3aff0e825a53331c43bbb8bb0e43b21216a8ac3" }
                logAndClearViews()
            }

            is FaceModuleState.Failed -> {
                log(HyperLogger.Level.ERROR) {
                    "f71a2a3542101c230e0dcfd27a32cdd3bba96f92660a2df962ea5e79741ea9f2${state.error::class.simpleName}"
                }
                onError(state.error)
            }

            is FaceModuleState.Successful -> {
                log(HyperLogger.Level.DEBUG) { "693e7a8e9056f2d3538266ff60651d2fcdb9d92ac50958e4d46df90b6ce73a14" }
            }

            else -> {
                log(HyperLogger.Level.DEBUG) { "8e091acc13fee5601504c7433f5102553a0ef02f5e6754a280cf4d2e4e57de33" }
            }
        }
    }

    private fun log(level: HyperLogger.Level, message: () -> String) {
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Every message goes to HyperLogger whatever the flags say. The flags below only gate the
        // logcat mirror.
        MessageLogUtil.logMessage(builder.append(logTag()).append(" - "), message(), " ", logger, level)
        // The logcat mirror only builds its tag and message for hosts in the SDK's own package.
        if (!FeatureFlags.lazyFalse || level == HyperLogger.Level.ERROR) {
            // Any reflection failure gives an empty package name, so the logcat mirror is skipped
            // instead of throwing.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
                message()
            }
        }
    }

    private fun logTag(): String {
        // The tag is the simple name of the class on the first stack frame. With no frame it falls
        // back to this fragment's canonical name, then to "N/A".
        var tag = (StackTraces.firstStackTraceElement("getStackTrace(...)") as StackTraceElement?)
            ?.className
            ?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            // Every match of the sanitizer pattern is removed, not just the first.
            tag = matcher.replaceAll("")
        }
        // Older Android versions reject log tags longer than 23 characters.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            // For example, a 30-character tag on API 25 is cut to its first 23 characters. From
            // API 26 it is kept whole.
            tag = tag.substring(0, 23)
        }
        return tag
    }

}
