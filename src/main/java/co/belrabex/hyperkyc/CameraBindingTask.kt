/*
 * Rebinds a camera's image analysis and optional preview to a lifecycle through a
 * ProcessCameraProvider, logging failures instead of throwing them. bind first unbinds the given
 * imageAnalysis, then takes the analyzer and, when includePreview is set, the preview from the
 * probe runner's camera view. It binds them together with that view's lifecycle owner and camera
 * selector, and stores the resulting camera back on the view as cameraRef. An unbinding error is
 * logged and also sent as an event on the runner's scope, while a binding error is only logged.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class CameraBindingTask(
    private val cameraProvider: ProcessCameraProvider,
    private val imageAnalysis: ImageAnalysis,
    private val controller: CameraProbeRunner,
    private val tag: String,
    private val includePreview: Boolean
) {
    fun bind(scope: CoroutineScope) {
        // A failure here is reported but does not stop the rebinding below.
        runCatching { cameraProvider.unbind(imageAnalysis) }
            .onFailure { error ->
                logError(
                    scope,
                    " - CameraProbeRunner1fc4688acf139d6346267dfe2fec305283ae29f2a7c519a58bd613a00f72389d ",
                    error
                )
                sendEvent(
                    controller.scope,
                    "camera unbinding$tag failed",
                    mapOf("errorMessage" to error.message)
                )
            }
        // With includePreview false only the analyzer is added, and null use cases are skipped, so
        // the list can end up empty.
        val useCases = buildList<UseCase> {
            controller.cameraView.imageAnalyzer?.let { add(it) }
            if (includePreview) {
                controller.cameraView.preview?.let { add(it) }
            }
        }
        // When neither use case exists, bindToLifecycle is not called and cameraRef keeps its
        // previous value.
        if (useCases.isNotEmpty()) {
            runCatching {
                controller.cameraView.cameraRef = cameraProvider.bindToLifecycle(
                    controller.cameraView.lifecycleOwner,
                    controller.cameraView.cameraSelector,
                    *useCases.toTypedArray()
                )
            }.onFailure { error ->
                logError(
                    scope,
                    " - CameraProbeRunner6217b2913b8271b22a5e44f39086d6e8428ab0fe6afd74dcc0b2363fa8499c05 ",
                    error
                )
            }
        }
    }

    /**
     * Writes the caller tag and message to the shared logger at ERROR level, adding the error's
     * localized message on a new line when there is one.
     */
    private fun logError(scope: CoroutineScope, message: String, error: Throwable) {
        val level = HyperLogger.Level.ERROR
        val logger = HyperLogger.getInstance()
        LogUtil.logMessage(
            StringBuilder().append(logTag(scope)).append(message),
            error.localizedMessage?.let { "\n$it" }.orEmpty(),
            logger,
            level
        )
        FeatureFlags.lazyFalse
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // Tag and message are computed here but not emitted
            logTag(scope)
            error.localizedMessage?.let { "\n$it" }
        }
    }

    // Caller class name, cleaned up and cut to 23 characters below API 26
    private fun logTag(scope: CoroutineScope): String {
        // Falls back to the scope's canonical class name, and then to "N/A", when no stack element
        // gives a class name.
        var logTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: scope.javaClass.canonicalName ?: "N/A"
        // Every match of the anonymous-class pattern is removed from the name.
        val matcher = ClassNamePatterns.anonymousClass.matcher(logTag)
        if (matcher.find()) {
            logTag = matcher.replaceAll("")
        }
        return if (logTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            logTag.substring(0, 23)
        } else {
            logTag
        }
    }
}
