/*
 * Logs a debug message for each camera frame, tagged with the calling class's name, and then
 * releases the frame.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger

internal class FrameLogLambda(
  private val owner: CameraPreviewView?,
) : (CameraFrame) -> Unit {
  override fun invoke(frame: CameraFrame) {
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    // The log tag is worked out again on every frame.
    MessageLogUtil.logMessage(
      StringBuilder(),
      logTag(),
      " - bcdc6e517847461d10f86111f9066ffc6c115f185b60a65a311a36e7ff91f9dc ",
      logger,
      level,
    )
    if (!FeatureFlags.lazyFalse) {
      val packageName = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
      }.getOrDefault("")
      if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        logTag()
      }
    }
    // Release comes last and runs whatever the flag checks decide.
    frame.release()
  }

  // Simple class name of the caller without anonymous-class suffixes, cut to 23 chars before API 26
  private fun logTag(): String {
    // The top stack element's simple class name is used first. If there is none,
    // CameraPreviewView's canonical name is used when owner is non-null, and otherwise "N/A".
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
      ?.className
      ?.substringAfterLast('.')
      ?: owner?.let { CameraPreviewView::class.java.canonicalName }
      ?: "N/A"
    // All matches of the anonymous-class pattern are removed, so a tag like a lambda's class name
    // collapses to its enclosing class name.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
      tag = matcher.replaceAll("")
    }
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
      tag = tag.substring(0, 23)
    }
    return tag
  }
}
