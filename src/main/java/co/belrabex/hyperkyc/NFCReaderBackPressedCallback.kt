/*
 * Handles the back button on the NFC reader screen by logging a debug line and then having the
 * host activity show the NFC instruction screen, passing the reader's current UI state under the
 * key nfcReaderUIState. The callback starts enabled, so it takes back presses as soon as it is
 * registered.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.ui.nfc.NFCReaderInstructionFragment
import co.belrabex.hyperkyc.ui.nfc.WebCoreNFCReaderFragment
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger

class NFCReaderBackPressedCallback(val fragment: WebCoreNFCReaderFragment): OnBackPressedCallback(true) {
    /**
     * Both casts are checked only at run time: if the activity is not an HKWebCoreActivity or the
     * state is not WorkflowUIState.NFCReader, this handler throws instead of navigating.
     */
    override fun handleOnBackPressed() {
        HyperLogger.getInstance().log(
            HyperLogger.Level.DEBUG,
            "${logTag()} - b88d8746928955e194d7adf334793daac1a6b7b79004d97cdf808e75cb666ab8 "
        )
        if (!FeatureFlags.lazyFalse) checkLoggerSetup()

        (fragment.requireActivity() as HKWebCoreActivity).navigateTo(
            NFCReaderInstructionFragment(), bundleOf(
                "nfcReaderUIState" to fragment.uiState.value as WorkflowUIState.NFCReader
            )
        )
    }

    // tag is the calling class name, without anonymous class suffixes, limited to 23 chars before API 26
    private fun logTag(): String {
        // The top stack frame is this logTag call itself, so the tag comes out as this class's
        // simple name.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: NFCReaderBackPressedCallback::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    private fun checkLoggerSetup() {
        val packageName = runCatching {
            Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null).let { it as Application }.packageName
        }.getOrDefault("")

        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
        }
    }
}
