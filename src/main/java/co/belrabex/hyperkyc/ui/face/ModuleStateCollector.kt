/*
 * Receives each navigation result from the face view model's flow, logs the target state's id and
 * the direction at DEBUG level, then passes the result to FaceFragment.onStateTransition. The
 * fragment is notified only after the log call returns. The scope serves only as a fallback source
 * for the log tag, when no stack frame is found.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.NavigationResult
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the module states.
 */
internal class ModuleStateCollector(
    private val scope: CoroutineScope?,
    private val fragment: FaceFragment
) : FlowCollector<NavigationResult<FaceModuleState>> {

    override suspend fun emit(navResult: NavigationResult<FaceModuleState>) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the simple class name of the first reported frame. Without a frame, it falls
        // back to the scope's canonical class name, which is null for a null scope or an anonymous
        // class, and then to N/A.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName
            ?: "N/A"
        // replaceAll strips every match of anonymousClass, not only the first one found.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // A 30-character tag is cut to 23 characters below API 26, where Android rejects longer
        // log tags.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // Unlike the click listeners, this call puts the tag and the separator into the builder
        // first. The message goes in the second argument and a single space in the third.
        val prefixed = builder.append(tag).append(" - ")
        // The state's stateId and then the direction are placed between two fixed strings, each
        // turned into text through its toString().
        val message: String? =
            "7ee22cf8202d14aeee40f698dc3be19576f5ca6e2fa418534e3f6e34762fa267${navResult.state.stateId}48e0f9f6c7d4d56bd6ed2bafa68d338590550f72668ccaad379c0dd3a1b9c154${navResult.direction}"
        MessageLogUtil.logMessage(prefixed, message ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse) {
                if (packageName.contains("co.belrabex")) {
                    // Tag and message are computed here but not logged
                    var innerTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className
                        ?.substringAfterLast('.')
                        ?: scope?.javaClass?.canonicalName
                        ?: "N/A"
                    val innerMatcher = ClassNamePatterns.anonymousClass.matcher(innerTag)
                    if (innerMatcher.find()) {
                        innerTag = innerMatcher.replaceAll("")
                    }
                    if (innerTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        innerTag.substring(0, 23)
                    }
                    val innerMessage =
                        "7ee22cf8202d14aeee40f698dc3be19576f5ca6e2fa418534e3f6e34762fa267${navResult.state.stateId}48e0f9f6c7d4d56bd6ed2bafa68d338590550f72668ccaad379c0dd3a1b9c154${navResult.direction}"
                }
            }
        }
        // Runs after logging. The collecting flow delivers the next result only when emit returns,
        // so transitions are handled one at a time.
        fragment.onStateTransition(navResult)
    }
}
