/*
 * Keeps an ordered list of NFC UI step models and publishes each change through a shared flow for
 * a collector. updateStatus finds a step by its state, replaces it with a copy that carries the
 * new status, records its position in index and emits it. advanceToProcessing then marks the step
 * at index as Processing and moves index forward. handleTapChipFailure disables every other step
 * before marking TapChipCard as failed.
 */
package co.belrabex.hyperkyc.ui.nfc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.nfc.NFCUIFlowModel.FlowStatus
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.flow.MutableSharedFlow

internal class NfcFlowController {

    // Buffered so that several models emitted in a row all reach the collector (a StateFlow keeps only the last).
    internal val stateFlow: MutableSharedFlow<NFCUIFlowModel?> = MutableSharedFlow(replay = 1, extraBufferCapacity = 16)

    /**
     * Entries are replaced by copies in place, so each step keeps its position while its contents
     * change.
     */
    internal val models: MutableList<NFCUIFlowModel> =
        mutableListOf()

    /**
     * Set by updateStatus and advanced by advanceToProcessing, which needs it to be below
     * models.size.
     */
    internal var index: Int = 0

    internal fun updateStatus(state: NFCUIFlowModel.NFCUIState, status: NFCUIFlowModel.FlowStatus) {
        htlog {
            "56637ea7acafd79e2b58f9d73991c97415a82f2bf10ce668652292076243bc85${state.textConfigKey}161c2afbf783a138b8ddbe6ef8bbc40d4eb61f96af5e6fdda1b43d88d57e8979${status.name}1ae2bcbc6c0f178c5b7465f7df5efc2c2d40f855288ca1bb26c9da3852f7929c"
        }
        // Only the first model with a matching state changes; if none matches, nothing is stored
        // or emitted.
        val model = models.firstOrNull { it.state == state }
        model?.let {
            val updated = it.copy(status = status)
            index = models.indexOf(it)
            models[index] = updated
            stateFlow.tryEmit(updated)
        }
    }

    internal fun advanceToProcessing() {
        htlog { "60954b01d8dfceaa252a7630504cc89ab67fa6991dd0cb99d1613bf04578e284" }
        // Unlike the other methods, this sets status on the stored instance instead of copying it,
        // then emits that same instance.
        val model = models[index].apply {
            status = FlowStatus.Processing
        }
        stateFlow.tryEmit(model)
        // For example, index 0 becomes 1, so the next call handles the following step.
        index++
    }

    internal fun handleTapChipFailure() {
        htlog { "9ae664485fe7b7ec8b6b85c33501150f8e503e81a759fdb71cba9197e87da983" }
        // Does nothing until an emitted model with a non-null state sits in the one-element replay
        // cache.
        if (stateFlow.replayCache.lastOrNull()?.state == null) return
        val tapChip = NFCUIFlowModel.NFCUIState.TapChipCard
        disableAllExcept(tapChip)
        updateStatus(tapChip, FlowStatus.Failure)
    }

    internal fun disableAllExcept(state: NFCUIFlowModel.NFCUIState) {
        // Each non-matching step is swapped for a Disabled copy and emitted separately, so with
        // four steps the collector receives three emissions.
        models.filter {
            it.state != state
        }.forEach { model ->
            model.copy(status = FlowStatus.Disabled).let {
                models[models.indexOf(model)] = it
                stateFlow.tryEmit(it)
            }
        }
    }

    // Debug log tagged with the calling class; inside the host package branch the tag and message are only re-evaluated.
    private inline fun htlog(message: () -> String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder.append(logTag()).append(" - "), message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // The message was already logged above; this lookup reads the app package through
            // reflection and yields an empty string if the call fails.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
                message()
            }
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun logTag(): String {
        // Uses the simple class name from the first stack frame, then this class's canonical name,
        // then "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: NfcFlowController::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            // Removes every part of the tag that the anonymousClass pattern matches.
            tag = matcher.replaceAll("")
        }
        // Shorten the tag to 23 characters below API 26
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
