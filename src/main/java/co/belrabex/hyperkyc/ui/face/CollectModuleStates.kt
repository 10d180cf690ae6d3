/*
 * Suspends to collect the face view model's navigation events and hands each non-null
 * NavigationResult to one ModuleStateCollector, which passes it on to the fragment. A DEBUG log
 * entry is written once, before collection starts. After that the call does not return until the
 * flow completes or the calling coroutine is cancelled, so code after it in the same coroutine
 * waits until then.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull

/**
 * Collects module states from the ViewModel in a coroutine scope.
 * This function sets up the flow to collect navigation results.
 */
internal suspend fun collectModuleStates(
    scope: CoroutineScope?,
    fragment: FaceFragment
) {
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    // The fallback tag is the scope's canonical class name. It is null when the scope is null or
    // its class is anonymous or local, and then N/A is used.
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className
        ?.substringAfterLast('.')
        ?: scope?.javaClass?.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Log tags are cut to 23 characters below API 26, where Android rejects longer ones.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    MessageLogUtil.logMessage(
        builder,
        tag,
        " - 6631628ad5ca0abc69391eb2ac2d1f04a1b45750151bd74679bb75d816084d49 ",
        logger,
        level
    )
    if (!FeatureFlags.lazyFalse) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse) {
            if (packageName.contains("co.belrabex")) {
                // Tag is computed here but not logged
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
            }
        }
    }
    // filterNotNull drops null emissions, so the collector only receives actual results. The
    // single collector instance gets every event in emission order, and each one is delivered only
    // after the previous emit returns.
    fragment.faceViewModel.value.navigationEvents
        .filterNotNull()
        .collect(
            ModuleStateCollector(
                scope = scope,
                fragment = fragment
            )
        )
}
