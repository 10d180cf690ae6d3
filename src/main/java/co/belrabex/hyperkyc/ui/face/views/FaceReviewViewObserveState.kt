/*
 * Collects the view model's pendingResult flow and logs each state at debug level. It then
 * switches the busy overlay: Loading sets isBusy, shows the scrim and a spinning icon, and
 * disables the buttons. Success, Failed and NetworkFailure undo all of that. Any other state is
 * only logged. The helpers below build a log tag from the stack trace and run the extra logging
 * only when two feature flags and the host package name allow it.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.app.Application
import android.os.Build
import android.view.View
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level
import kotlinx.coroutines.CoroutineScope
import java.util.Objects

internal suspend fun CoroutineScope.collectReviewState(view: FaceReviewView) {
    // Captures the collecting scope so its class name can serve as the fallback tag inside the
    // collect lambda.
    val scope = this
    view.viewModel.pendingResult.collect { state ->
        val level = Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = resolveTag { scope.javaClass.canonicalName }
        // The builder already holds "tag - ", and the message is the fixed text with the state's
        // string form appended.
        MessageLogUtil.logMessage(
            builder.append(tag).append(" - "),
            "52288109e4a69ca8c60b9bf05046f3dd2584435b0b849fd252477912730a5d70$state",
            " ",
            logger,
            level
        )
        // Objects.toString gives "null" for a null state. Its result is computed only when
        // localLog's conditions hold, and it is not used.
        localLog({ scope.javaClass.canonicalName }) { Objects.toString(state) }
        when {
            state is NetworkUIState.Loading -> {
                view.isBusy = true
                val loadingLevel = Level.DEBUG
                val loadingLogger = HyperLogger.getInstance()
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    resolveTag { FaceReviewView::class.java.canonicalName },
                    " - d1991b7075f957819cc4473c39c1208100b79375b0440b5f98603f489f4f99b8 ",
                    loadingLogger,
                    loadingLevel
                )
                localLog({ FaceReviewView::class.java.canonicalName })
                view.isBusy = true
                view.binding.circularScrim.visibility = View.VISIBLE
                view.binding.ivLoadingSpinner.visibility = View.VISIBLE
                // The rotation started here keeps running until the terminal branch clears it.
                view.binding.ivLoadingSpinner.startAnimation(ViewUtils.rotateAnimation.value)
                view.setButtonsEnabled(false)
            }

            // The three terminal states share one teardown. A state that matches neither branch
            // leaves the scrim, spinner and buttons as they were.
            state is NetworkUIState.Success || state is NetworkUIState.Failed || state is NetworkUIState.NetworkFailure -> {
                view.isBusy = false
                val doneLevel = Level.DEBUG
                val doneLogger = HyperLogger.getInstance()
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    resolveTag { FaceReviewView::class.java.canonicalName },
                    " - 532ee9bb07f8f6a637f3e602a9ee9918a19933b8643ab61a700461506ea58542 ",
                    doneLogger,
                    doneLevel
                )
                localLog({ FaceReviewView::class.java.canonicalName })
                view.isBusy = false
                view.binding.circularScrim.visibility = View.GONE
                // Stops the rotation started in the Loading branch before the icon is hidden.
                view.binding.ivLoadingSpinner.clearAnimation()
                view.binding.ivLoadingSpinner.visibility = View.GONE
                view.setButtonsEnabled(true)
            }
        }
    }
}

/** Log tag: caller's simple class name (or [fallback]), cleaned and capped at 23 chars before API 26. */
private inline fun resolveTag(fallback: () -> String?): String {
    // Keeps the part after the last dot, so "a.b.FaceReviewView" becomes "FaceReviewView". If
    // there is no element, the fallback is used, and "N/A" if that is also null.
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className?.substringAfterLast('.')
        ?: fallback()
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Before API 26 a long tag is cut to its first 23 characters, so a 30-character name keeps
    // only 23.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

/** Runs [block] only for non-release debug builds hosted by an SDK package. */
private inline fun localLog(fallbackTag: () -> String?, block: () -> Unit = {}) {
    // The block runs only when lazyFalse is false, lazyInverse is true, and the host package name
    // contains "co.belrabex".
    if (!FeatureFlags.lazyFalse) {
        val packageName = hostPackageName()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            resolveTag(fallbackTag)
            block()
        }
    }
}

/** Package name of the running application, or an empty string when it can't be read. */
private fun hostPackageName(): String =
    runCatching {
        // Any failure in the reflective lookup or in the cast yields an empty string, so localLog
        // skips its block.
        val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
        (application as Application).packageName
    }.getOrDefault("")
