package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import android.view.View
import androidx.core.view.isVisible
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FragmentAnalyticsPresenter
import co.belrabex.hyperkyc.HkFragmentFaceBinding
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.TopBarBinding
import co.belrabex.hyperkyc.setThrottledOnClickListener
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperlogger.HyperLogger
import org.koin.core.Koin
import org.koin.core.component.inject

internal class FaceFragment : BaseWebCoreFragment(), KoinComponentHolder {

    companion object

    /**
     * The injected properties resolve from this Koin instance, not from a global one.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    private var presenter: FragmentAnalyticsPresenter? = null

    override fun onDestroyView() {
        logDebug { "53c4eb50693c301e5f33e115b37e72d5b53910905196d0f225234f45e4aeca79" }
        // The presenter is stopped and dropped before the base teardown, so it does not outlive
        // the view.
        presenter?.stop()
        presenter = null
        logDebug { "6b651d8686995a403b9e7b7ae49fe573b63ac3b1ed03281487e4afc72dce7966" }
        super.onDestroyView()
    }

    private fun setupTopBarForState(state: FaceModuleState, view: View) {
        logDebug {
            "${"4c646a695468f16017b73bf9b5465a19f21a32842b13ef31ead2313f1b6dca02"}${state.stateId}"
        }

        val topBarView = view.findViewById<View>(R.id.hkLayoutTopBar)
        // If the layout has no top bar, nothing in it is configured.
        if (topBarView != null) {
            with(TopBarBinding.bind(topBarView)) {
                // Back and close both go through the dispatcher, so any registered back callbacks
                // handle them the same way.
                ivBack.setThrottledOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }

                ivBack.visibility = if (viewModel.config.hkConfShowBackButton) View.VISIBLE else View.GONE
                logDebug {
                    "${"5cc0983afb4b77527d7fd8d76f7b46c8ab3a94a0ca3ac9ffdcbdef31efefe660"}${ivBack.isVisible}"
                }

                config.applyLogo(ivClientLogo)
                if (viewModel.captureState.showCloseIcon) {
                    ivClose.isVisible = true
                    // The close icon is styled only when it is shown.
                    config.applySecondaryIcon(ivClose)
                    ivClose.setThrottledOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
                } else {
                    ivClose.isVisible = false
                }
            }
        }

        logDebug { "ee47d5f0c74d2069f5a81e7697f03deb4a5e2fea40bfaff7cf6ff46f3a69a219" }
    }

    // Inlined so that the caller's stack frame is the one used for the tag.
    private inline fun <reified T : Any> T.logDebug(message: () -> String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        // A null message is logged as the text "null ".
        MessageLogUtil.logMessage(
            StringBuilder().append(debugTag<T>()).append(" - "),
            message() ?: "null ",
            " ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // Reading the package name through reflection can fail; any failure yields an empty
            // name, so the local branch below does not run.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are built again here without being written anywhere.
                debugTag<T>()
                message()
            }
        }
    }

    private inline fun <reified T : Any> debugTag(): String {
        // The tag is the simple class name of the calling frame, then the canonical name of T,
        // then "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: T::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    private val viewModel: FaceCaptureViewModel by inject()
    private val binding: HkFragmentFaceBinding by viewBinding()
    private val config: ThemeStyler by inject()
}
