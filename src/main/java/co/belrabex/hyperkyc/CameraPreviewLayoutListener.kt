/*
 * One-shot layout listener for a camera preview. On the first layout change it unregisters itself
 * and logs the preview's width, height and camera state at debug level. It then starts the camera
 * with the stored callback, unless the controller reports it is already running or starting. A
 * gated block that depends on feature flags and the app's package name sits between the logging
 * and the start.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.view.View
import androidx.camera.view.PreviewView
import co.belrabex.hyperlogger.HyperLogger

internal class CameraPreviewLayoutListener(
    private val controller: CameraPreviewView,
    private val previewView: PreviewView,
    private val callback: (Any?) -> Unit
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removing the listener before doing anything else makes the rest run once per
        // registration, so later layout passes neither log again nor retry the start.
        view.removeOnLayoutChangeListener(/* listener = */ this)
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the simple class name of the first stack trace element, so "a.b.Foo" becomes
        // "Foo". It falls back to the preview view's canonical name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: previewView.javaClass.canonicalName
            ?: "N/A"
        // Whatever the anonymous-class pattern matches is stripped from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26, tags longer than 23 characters are cut, so a 30-character tag keeps only
        // its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        val line = builder.append(tag).append(" - ")
        // The message interleaves fixed strings with the live width, height and camera state read
        // at this moment.
        val message: String? = StringBuilder("27f517a6466975c58206d046be9b782c692f39d2e79b28a17344a30dcf38785f")
            .append(previewView.width)
            .append("2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881")
            .append(previewView.height)
            .append("e8eede769aa01a2cd35e2da63019b3d86ef934029f60187d32f5855e16695777")
            .append(controller.currentCameraState)
            .toString()
        MessageLogUtil.logMessage(line, message ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // The package name is read through reflection, and any failure yields an empty string,
            // which fails the later contains check.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are rebuilt here but not used further.
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: previewView.javaClass.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
                StringBuilder("27f517a6466975c58206d046be9b782c692f39d2e79b28a17344a30dcf38785f")
                    .append(previewView.width)
                    .append("2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881")
                    .append(previewView.height)
                    .append("e8eede769aa01a2cd35e2da63019b3d86ef934029f60187d32f5855e16695777")
                    .append(controller.currentCameraState)
            }
        }
        // Checking both running and starting prevents a second start request while one is still in
        // progress.
        if (!controller.isCameraRunning() && !controller.isCameraStarting()) {
            controller.startCamera(callback)
        }
    }
}
