package co.belrabex.hyperkyc.ui.barcode

import android.app.Application
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BarcodeFragmentBinding
import co.belrabex.hyperkyc.BarcodeViewModel
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.HyperKycState
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.KoinViewModelFactory
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.koin.core.component.inject

internal class BarcodeFragment : Fragment(R.layout.hk_fragment_barcode), KoinComponentHolder {

    @Suppress("unused")
    private val config: ThemeStyler by inject()
    private val service: HyperKycState by inject()
    private val viewBinding: BarcodeFragmentBinding by viewBinding(BarcodeFragmentBinding::bind)
    private val viewModel by viewModels<BarcodeViewModel>(
        factoryProducer = { KoinViewModelFactory(getKoin(), BarcodeViewModel::class.java, null) },
    )

    /**
     * Collection starts at construction and is bound to lifecycleScope, so it stops when the
     * fragment is destroyed.
     */
    init {
        observeModuleState()
        observeScanModuleState()
    }

    private fun observeModuleState() {
        lifecycleScope.launch {
            // Null states are skipped, so rendering only ever sees a non-null state.
            viewModel.moduleState
                .filterNotNull()
                .collect { moduleState ->
                    this.logDebug { "191a82df7dbf5ab90283266fc2450217fce43e55b00f944a72ca245dcf649d06${moduleState.direction}" }
                    renderModuleState(moduleState.state)
                }
        }
    }

    private fun observeScanModuleState() {
        lifecycleScope.launch {
            viewModel.eventFlow.collect { response ->
                this.logDebug { "419a0ef589fa0411298b60f6bf1a54b169758746dfa5f5c3efc42f9298f40072" }
                this@BarcodeFragment.logDebug { "1c1b5e383cffd6db85af09c2e26e2a5ba22232d204468d7fb7fa502994b8b6f6" }
                (activity as? HKWebCoreActivity)?.onBarcodeResponse(response)
            }
        }
    }

}

// Tag taken from the calling frame's class, falling back to the receiver's class name.
private inline fun Any?.logTag(): String {
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: this?.javaClass?.canonicalName
        ?: "N/A"
    // Any match of the anonymousClass pattern is stripped from the tag.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Before API 26, android.util.Log rejects tags longer than 23 characters, so the tag is cut to
    // that length.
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
    // The message lambda only runs once the logging call is reached.
    MessageLogUtil.logMessage(builder, logTag(), " - ${message()} ", logger, level)
    if (!FeatureFlags.lazyFalse) {
        // Any failure in the reflective lookup is caught here instead of being thrown to the
        // caller.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
            message()
        }
    }
}
