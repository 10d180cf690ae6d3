/*
 * Handles a tap on the selfie instructions proceed button: it logs a debug line tagged with the
 * calling class, records analytics, disables the button and tells the face view model that the
 * instructions are complete. The view model's analytics tracker is shared state, and
 * instructionsShownAt must have been set earlier for timeSpent to be meaningful.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import co.belrabex.hyperlogger.HyperLogger

internal class InstructionsProceedClickAction(
    private val holder: FaceInstructionsView
) : Function1<View, Unit> { override fun invoke(view: View) {
        // Debug log tagged with the calling class name
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Same tag rules as ImageViewLoader, with fallback to FaceInstructionsView's canonical
        // name and then to N/A; tags over 23 characters are cut below API 26.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: FaceInstructionsView::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder, tag, " - 5ddcf6d53a717260f28cd8bc14377409c491e3ad63c12933be72029db4fef2a1 ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var systemTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: FaceInstructionsView::class.java.canonicalName
                    ?: "N/A"
                val systemMatcher = ClassNamePatterns.anonymousClass.matcher(systemTag)
                if (systemMatcher.find()) {
                    systemTag = systemMatcher.replaceAll("")
                }
                if (systemTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    systemTag = systemTag.substring(0, 23)
                }
            }
        }

        val analytics = holder.viewModel.analyticsTracker
        analytics.instructionsProceededAt = System.currentTimeMillis()
        // timeSpent is taken from a second clock read, so shown at 1000 and clicked at 4500 gives
        // 3500, which can slightly exceed instructionsProceededAt minus instructionsShownAt.
        analytics.trackEvent(
            "Selfie - Instructions Screen Proceed Button Clicked",
            "timeSpent" to (System.currentTimeMillis() - analytics.instructionsShownAt)
        )

        // Disable the proceed button
        view.isEnabled = false

        // Sent after the button is disabled, so a second tap cannot deliver InstructionsCompleted
        // twice.
        holder.viewModel.handleEvent(FaceEvent.InstructionsCompleted)
    } }
