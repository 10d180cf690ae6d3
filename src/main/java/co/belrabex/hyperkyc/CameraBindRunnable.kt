/*
 * Binds an image analysis use case to the camera holder's lifecycle owner and camera selector. If
 * binding throws, it logs the error, sends a "camera binding" event with the label spliced in
 * before "failed", and resumes the waiting continuation. On success this runnable does not resume
 * the continuation. The log tag comes from the current stack frame's class name.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import co.belrabex.hyperlogger.HyperLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class CameraBindRunnable(
    private val scope: CoroutineScope,
    private val cameraProvider: ProcessCameraProvider,
    private val cameraHolder: CameraProbeRunner,
    private val imageAnalysis: ImageAnalysis,
    private val label: String,
    private val continuation: CancellableContinuation<Unit>
) : Runnable {
    override fun run() {
        // runCatching keeps a binding exception from escaping run and routes it into the failure
        // branch below.
        runCatching {
            cameraProvider.bindToLifecycle(
                cameraHolder.cameraView.lifecycleOwner,
                cameraHolder.cameraView.cameraSelector,
                imageAnalysis
            )
        }.onFailure { t ->
            val level = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // The tag is the simple class name of the first stack frame, falling back to the
            // scope's canonical class name and then to N/A; for example a.b.CameraBindRunnable
            // becomes CameraBindRunnable.
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: scope.javaClass.canonicalName
                ?: "N/A"
            // Removes any anonymous-class suffix the pattern matches from the tag.
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Log tags are limited to 23 characters before API 26
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            val message = builder.append(tag)
                .append(" - CameraProbeRunner550134a5bba5c469f6ff636bac6d79fd9aedec157dea1579ca8d55d928a896a7 ")
            // The throwable's message is appended on a new line; a null message adds nothing.
            LogUtil.logMessage(
                message,
                t.localizedMessage?.let { "\n$it" } ?: "",
                logger,
                level
            )
            FeatureFlags.lazyFalse
            // The package name is read by reflection and defaults to an empty string if the lookup
            // throws.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            // Runs only with logcat debugging on and inside a co.belrabex package.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The debug tag and message are built here but not printed
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className
                    ?.substringAfterLast('.')
                    ?: scope.javaClass.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
                t.localizedMessage?.let { "\n$it" }
            }
            // The event uses the camera holder's scope, and its errorMessage may be null.
            sendEvent(
                cameraHolder.scope,
                "camera binding$label failed",
                mapOf("errorMessage" to t.message)
            )
            // Resuming only while active avoids an IllegalStateException if the continuation was
            // already resumed or cancelled.
            if (continuation.isActive) {
                continuation.resume(Unit)
            }
        }
    }
}
