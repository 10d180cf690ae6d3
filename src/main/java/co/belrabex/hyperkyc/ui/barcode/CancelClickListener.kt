/*
 * Handles a tap on the cancel control of the barcode screen: it writes a DEBUG log line tagged
 * with the calling class's name, then sends BarcodeEvent.UserCancelled to the view model of the
 * given BarcodeFragment. The TopBarBinding host only supplies a fallback log tag. Unlike the back
 * listener, it leaves the view enabled.
 */
package co.belrabex.hyperkyc.ui.barcode

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.TopBarBinding
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeEvent
import co.belrabex.hyperlogger.HyperLogger

/**
 * Click listener that logs the click and sends [BarcodeEvent.UserCancelled].
 */
internal class CancelClickListener(
    private val host: TopBarBinding,
    private val handler: BarcodeFragment,
) : (View) -> Unit {

    override fun invoke(view: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Tag: simple name of the calling class, falling back to the host class name
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: host?.let { TopBarBinding::class.java.canonicalName }
            ?: "N/A"
        // Every match of ClassNamePatterns.anonymousClass is removed from the tag. Because host is
        // never null, "N/A" is used only if the canonical name is null.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Before API 26, Android log tags are limited to 23 characters. For example, a
        // 30-character tag on API 25 keeps its first 23 characters, while on API 26 or later it
        // stays whole.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - 9873ce27a0886ded12edaa3e939aaa6b35db4ae3bf32154c61514fe3f1c26cd2 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: host?.let { TopBarBinding::class.java.canonicalName }
                    ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                // The shortened tag is computed but not passed on.
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag.substring(0, 23)
                }
            }
        }
        // The view is not disabled, so each tap, including a quick repeat, sends its own
        // UserCancelled event.
        handler.viewModel.onEvent(BarcodeEvent.UserCancelled)
    }
}
