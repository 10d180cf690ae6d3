/*
 * Passes a captured frame's bitmap through the pipeline's injection guard and returns that guard's
 * report unchanged, which may be null. Before returning, it writes a debug line through
 * MessageLogUtil under a tag derived from the calling class. Unless FeatureFlags.lazyInverse is
 * set, it then reads the app package name by reflection, and when FeatureFlags.lazyFalse is set
 * and the package matches, it derives the tag a second time.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.analyzeBitmap(
    reqId: String,
    pipeline: FaceDetectionPipeline,
    frame: CameraCapture,
): BitmapDiffResult? {
    // The report is taken before any logging, so nothing below can change the returned value.
    val report = pipeline.injectionGuard.processBitmap(frame.bitmap)
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    // Log tag: caller's simple class name, cleaned and shortened for older Android versions
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className?.substringAfterLast('.')
        ?: this.javaClass.canonicalName ?: "N/A"
    // Every match of the anonymousClass pattern is removed, and replaceAll runs only after find
    // has succeeded.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // The tag is cut only below API 26: on API 25, a 30-character name becomes its first 23
    // characters, while on API 26 and up it stays whole.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    MessageLogUtil.logMessage(
        builder,
        tag,
        " - 8e2e654173c338817a82fab54cb700a96580aff641a12da29d42211dc6cb157f ",
        logger,
        level
    )
    if (!(FeatureFlags.lazyInverse)) {
        // Any throw from the reflective AppGlobals lookup, or from the cast to Application, gives
        // an empty package name.
        val pkg: String = runCatching {
            val appGlobals = Class.forName("android.app.AppGlobals")
            val getInitialApp = appGlobals.getMethod("getInitialApplication")
            (getInitialApp.invoke(null) as Application).packageName
        }.getOrElse { "" }
        if (FeatureFlags.lazyFalse) {
            if (pkg.contains("co.belrabex")) {
                // Values below are computed but not logged
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: this.javaClass.canonicalName ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
            }
        }
    }
    return report
}
