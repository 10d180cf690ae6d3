/*
 * Builds a FaceCaptureResult from one capture. It starts four analyses at the same time in the
 * given scope: face detection, frame-difference data, bitmap analysis and a frame-result error
 * object. It waits for all four and passes them to the capture processor's runChecks together with
 * the pipeline's camera level and latest result. It then writes a debug log line, tagged with the
 * calling class name, and returns the checked result.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ProcessCaptureAction(private val processor: FaceDetectionPipeline, private val captureState: CameraCapture) {

    /**
     * The async jobs run in globalScope itself, not in a child scope, and any exception a job
     * throws comes back when that job is awaited.
     */
    suspend operator fun invoke(globalScope: CoroutineScope): FaceCaptureResult =
        globalScope.run {

            val deferredFaces = async {
                faceDetectAction(this, "CAPTURE_TRIGGERED->IMAGE_PROCESSED", processor, captureState)
            }
            val deferredFrameDiff = async {
                CallerTagLogCoroutine(this, "CAPTURE_TRIGGERED->IMAGE_PROCESSED", processor).invoke()
            }
            val deferredResolution = async {
                analyzeBitmap("CAPTURE_TRIGGERED->IMAGE_PROCESSED", processor, captureState)
            }
            val deferredError = async {
                FrameResultLogger("CAPTURE_TRIGGERED->IMAGE_PROCESSED", processor).run(this)
            }

            // All four jobs were started before the first await, so the total wait is about the
            // time of the slowest one, not the sum of all four.
            val faces = deferredFaces.await()
            val frameDiffData = deferredFrameDiff.await()
            val resolutionCheck = deferredResolution.await()
            val errorObj = deferredError.await()


            // runChecks makes the final decision, and the value it returns is exactly what invoke
            // returns.
            val checkedResult = processor.captureProcessor.runChecks(captureState, faces, frameDiffData, resolutionCheck, processor.cameraLevel, errorObj, processor.latestResult)

            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // Log tag: calling class name, else this scope's class name
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: javaClass.canonicalName ?: "N/A"
            // Removes every match of anonymousClass from the tag.
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Older platforms limit log tags to 23 characters
            val logTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
            // Writes one DEBUG entry through MessageLogUtil, using the shortened tag and an empty
            // builder.
            MessageLogUtil.logMessage(builder, logTag, " - 93855d9bbfaa7442ba406ab9067e6177f43e13ac9bf2ca0d45eea6e9cfa6be10 ", logger, level)

            // If lazyFalse is set, this whole block is skipped. Otherwise the reflection lookup of
            // the package name below runs on every capture.
            if (!FeatureFlags.lazyFalse) {
                // Host application's package name through the hidden AppGlobals API
                val packageName = runCatching {
                    // If the reflection fails or the result is not an Application, runCatching
                    // catches the error and returns the default value instead of throwing.
                    val application = Class.forName("android.app.AppGlobals")
                        .getMethod("getInitialApplication").invoke(null)
                    (application as Application).packageName
                }.getOrDefault("")
                // Platform logging needs both flags and a host package name containing
                // "co.belrabex".
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    var platformTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                        ?: javaClass.canonicalName ?: "N/A"
                    val platformMatcher = ClassNamePatterns.anonymousClass.matcher(platformTag)
                    if (platformMatcher.find()) {
                        platformTag = platformMatcher.replaceAll("")
                    }
                    val platformLogTag =
                        if (platformTag.length > 23 && Build.VERSION.SDK_INT < 26) platformTag.substring(0, 23) else platformTag
                }
            }

            // The checked result is returned whatever the flags or the logging did.
            return@run checkedResult
        }
}
