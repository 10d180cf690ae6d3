package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import android.view.View
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FragmentViewBindingProperty
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.launch

class FaceFragment :
    BaseWebCoreFragment(),
    KoinComponentHolder {
    private val uiState: WorkflowUIState.FaceCapture? by HyperKYCModule.themeLoader()

    private val presenter: FragmentViewBindingProperty = FragmentViewBindingProperty.ViewBind(
        R.id.lottieFragmentContainer
    )

    private val viewModel: FaceCaptureViewModel by HyperKYCModule.viewModel()

    private val config: ThemeStyler by HyperKYCModule.themeLoader()

    private val analyticsConfig: FeatureConfig by HyperKYCModule.themeLoader()

    private var bindingView: BaseBindingView? = null

    companion object

    // Derives the log tag from the calling class name.
    private inline fun resolveLogTag(): String {
        // Falls back to the canonical name, then to "N/A", when there is no caller frame or the
        // class has no canonical name.
        var tag = (StackTraces.firstStackTraceElement("getStackTrace(...)") as StackTraceElement?)
            ?.className
            ?.substringAfterLast('.')
            ?: FaceFragment::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android before API 26 rejects log tags longer than 23 characters, so a 30-character
        // class name is cut to its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    private inline fun logDebug(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder, resolveLogTag(), message, logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Any failure of the reflective package lookup leaves no package name, so the
            // local-logging branch is skipped.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // the tag is resolved once more, but nothing is written with it
                resolveLogTag()
            }
        }
    }

    override fun onCloseClicked() {
        // When the module config forbids going back, the close tap is only logged and ignored.
        if (!viewModel.moduleConfig().canGoBack()) {
            logDebug(" - f7de3a97d51e5ba4306740cb0f391f49807ee7ecd19d2f95dd56641b0ff47612 ")
            return
        }
        viewModel.handleEvent(FaceEvent.NavigateBack)
    }

    override fun onInitialize() {
        logDebug(" - e2a10c8cdd99d8ebf3b1933839b8cb37c5d294fb2051a3dcc793767104bc9184 ")
        config.applyBackground(getBinding().contentContainer)
        // One flag controls both the footer branding and the logo branding.
        val useBranding = analyticsConfig.remoteConfig.useBranding
        getBinding().footerLayout.llBrandingRoot.visibility =
            if (useBranding) View.VISIBLE else View.GONE
        getBinding().hyperKYCLogo.llBrandingRoot.visibility =
            if (useBranding) View.VISIBLE else View.GONE
        logDebug(" - cb7a87ab7c65a2aaf041b777f7c6458dc65897351d8b63b5df8a04c3e15b30ae ")
        // State observation and event collection run in separate coroutines so neither blocks the
        // other. Both are cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            observeModuleState()
        }
        logDebug(" - 1f1faf352b31ffb6a6ec12c01b7fe5e8279919c430ac3f7600030c649f3bc00e ")
        viewLifecycleOwner.lifecycleScope.launch {
            // Every emitted event must be a FaceUIEvent. Any other type throws here and ends this
            // collector.
            events.collect { handleEvent(it as FaceUIEvent) }
        }
        // the activity window must be available at this point
        requireActivity().window
        logDebug(" - 8f6b33e2da8d2eaaa25ae268decb83f07b55514576ba40f16ca395fe7bbb3d13 ")
    }

    override fun onPause() {
        logDebug(" - b4a85e7583e002dbda31e89f6ecc3cde742344ce1f854c73589b15594779e073 ")
        // Analytics are flushed only when face-capture UI state exists and analytics are enabled.
        if (uiState != null) {
            val analyticsState = viewModel.analyticsState.value
            if (analyticsState.analyticsEnabled) {
                analyticsState.tracker.flush()
            }
        }
        super.onPause()
    }
}
