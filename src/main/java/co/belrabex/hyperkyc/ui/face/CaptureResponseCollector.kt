/*
 * Runs the network step for one captured face: collect uploads the FaceCaptureResult through
 * FaceCaptureUploader and branches on the CaptureState it returns. Progress is shown to observers
 * through viewModel.pendingResult, while outcomes leave through viewModel._event and the
 * navigator. For a Completed result with request data, the headers and body parameters are
 * encrypted under a key built from config values and the capture timestamp before the response is
 * built. The private logDebug and logTag helpers write debug lines tagged with the calling class's
 * short name.
 */
package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.CaptureMilestone
import co.belrabex.hyperkyc.CaptureState
import co.belrabex.hyperkyc.FaceCaptureUploader
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FaceCaptureResult
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.MilestoneTracker
import co.belrabex.hyperkyc.PasswordCipher
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperkyc.ui.face.config.FaceTextConfigKeys
import co.belrabex.hyperkyc.ui.face.models.FaceModuleState
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import co.belrabex.hyperkyc.webCore.models.FaceNativeResponse
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Submits the captured face, publishes the network state in pendingResult and, depending on
 * the result, opens the retake screen, emits a failed native response, or emits the built
 * native response and finishes the module.
 */
internal class CaptureResponseCollector(
    private val viewModel: FaceCaptureViewModel,
    private val request: FaceCaptureResult,
    private val startTime: Long
) {

    /**
     * Must run inside a coroutine because the upload and event emission suspend; the scope passed
     * in is handed to the uploader and checked for cancellation.
     */
    suspend fun collect(scope: CoroutineScope) {
        val analytics = viewModel.analyticsTracker
        analytics.postCaptureApi(viewModel.captureState.url, request.fullImagePath)
        // Loading is set before the upload starts; the Retake, Error and Completed branches
        // replace it with Failed or Success, while any other result leaves it at Loading.
        viewModel.pendingResult.value = NetworkUIState.Loading
        // The uploader is built and then invoked with the scope, so this call suspends until the
        // upload yields a CaptureState.
        val submission = FaceCaptureUploader(
            request,
            viewModel.captureState,
            viewModel.livenessRepository.value
        )(scope)

        // If the scope was cancelled during the upload, this throws CancellationException, so no
        // state, event or navigation follows.
        scope.ensureActive()

        when (submission) {
            is CaptureState.Retake -> {
                scope.logDebug { "1b2d8006c5bb44394a93f2aae93ea35aa880ce3ae3e2892b5ca153b7adda51ad${submission.reason}" }
                viewModel.pendingResult.value = NetworkUIState.Failed(submission.message, null)
                val reason = submission.reason
                val message = submission.message
                val messageId = submission.retryReasonCode
                // The retake screen opens only when latestFaceData exists; otherwise the Failed
                // state is the only visible result.
                viewModel.latestFaceData?.let { faceData ->
                    val retakeMessages = messageId
                        ?.let { id ->
                            viewModel.textResolver.value.getValueOrDefault(id, "").takeIf { it.isNotBlank() }
                        }
                        ?.let { resolved -> listOf(resolved) }
                        ?: message?.let { listOf(it) }
                        ?: viewModel.getRetakeMessages(reason)

                    // Messages are chosen in order: the configured text for retryReasonCode if it
                    // is not blank, then the server message, then getRetakeMessages(reason). For
                    // example, a code with blank text and a null message falls through to
                    // getRetakeMessages.
                    viewModel.navigator.value.navigateTo(
                        FaceModuleState.Retake(
                            title = viewModel.textResolver.value.getConfigValue(FaceTextConfigKeys.RETAKE_TITLE),
                            retakeButtonText = viewModel.textResolver.value.getConfigValue(FaceTextConfigKeys.RETAKE_BUTTON),
                            reason = reason,
                            imagePath = faceData.fullImagePath,
                            errorMessages = retakeMessages,
                            attemptNumber = viewModel.captureCount,
                            maxAttempts = Int.MAX_VALUE
                        )
                    )
                }
            }

            is CaptureState.Error -> {
                scope.logDebug { "32bfcec0acee6911775d2ebfda06c0c3a1f7f8fa1092f380cf569ca31d9ccbc7${submission.errorMessage}" }
                viewModel.pendingResult.value = NetworkUIState.Failed(submission.errorMessage, null)
                analytics.trackEvent("Selfie - Capture API Call Failed", "errorCode" to submission.errorCode, "errorMessage" to submission.errorMessage)
                // When a camera controller exists, awaitCapture is called before the milestone and
                // the error event.
                viewModel.cameraController?.awaitCapture()
                MilestoneTracker.track(CaptureMilestone.FLOW_COMPLETE)
                viewModel._event.emit(FaceNativeResponse(null, submission.errorMessage, submission.errorCode))
            }

            is CaptureState.Completed -> {
                // Measured from the startTime given to the constructor, so it covers everything
                // since that moment, not just the upload.
                val responseTime = System.currentTimeMillis() - startTime
                val status = submission.apiResponse?.statusCode
                analytics.trackEventWithFile("Selfie - Capture API Response Received", request.fullImagePath, "status" to status, "responseTime" to responseTime)
                viewModel.pendingResult.value = NetworkUIState.Success(submission.apiResponse ?: APIResponse())
                viewModel.cameraController?.awaitCapture()
                MilestoneTracker.track(CaptureMilestone.FLOW_COMPLETE)

                // A body that is not valid JSON, or lacks a non-empty videoUrl, yields null rather
                // than throwing.
                val videoUrl = submission.apiResponse?.responseBody?.let { body ->
                    runCatching { JSONObject(body).optString("videoUrl").ifEmpty { null } }.getOrNull()
                }
                // The same timestamp string feeds both the encryption key and the built response.
                val timestamp = submission.captureResult.capturedTimestamp.toString()
                viewModel._event.emit(
                    if (submission.requestData != null) {
                        val config = viewModel.configHolder.value.hyperKycConfig
                        val txnId = config.transactionId
                        val workflowId = config.workflowId
                        val appId = config.appId.orEmpty()
                        // For appId "app", workflowId "wf", transactionId "t1" and timestamp "42",
                        // the key is "app:wf:t1:42"; a null appId gives ":wf:t1:42".
                        val secretKey = "$appId:$workflowId:$txnId:$timestamp"
                        val tokenizedHeaders = PasswordCipher.encryptPayload(secretKey, submission.requestData.headers)
                        // The body parameters are only encrypted once the headers were.
                        val tokenizedParams = tokenizedHeaders?.let {
                            PasswordCipher.encryptPayload(secretKey, submission.requestData.bodyParams)
                        }

                        // If either encryption returns null, the error response with code 140 is
                        // emitted in place of the built response.
                        if (tokenizedHeaders != null && tokenizedParams != null) {
                            viewModel.buildNativeResponse(
                                captureResult = submission.captureResult,
                                apiResponse = submission.apiResponse,
                                capturedTimestamp = timestamp,
                                videoUrl = videoUrl,
                                tokenizedHeaders = tokenizedHeaders,
                                tokenizedParams = tokenizedParams
                            )
                        } else {
                            FaceNativeResponse(null, "Internal SDK error", 140)
                        }
                    } else {
                        viewModel.buildNativeResponse(
                            captureResult = submission.captureResult,
                            apiResponse = submission.apiResponse,
                            capturedTimestamp = timestamp,
                            videoUrl = videoUrl,
                            tokenizedHeaders = null,
                            tokenizedParams = null
                        )
                    }
                )
                // Runs after the event is emitted in every Completed case, including when the
                // error response with code 140 was sent.
                viewModel.navigatorOf()
                    .resetTo(FaceModuleState.Successful(submission.captureResult))
            }

            else -> {
                // Other results need no handling.
            }
        }
    }

    /** Logs [message] at debug level, tagged with the calling class. */
    private inline fun CoroutineScope.logDebug(message: () -> String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        // The prefix is the tag followed by " - ", and a null message is logged as "null ".
        MessageLogUtil.logMessage(
            StringBuilder().append(logTag()).append(" - "),
            message() ?: "null ",
            " ",
            logger,
            level
        )
        // The branch depends only on the two FeatureFlags values and the package name, which is
        // read through reflection on AppGlobals and falls back to an empty string if any step
        // throws.
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag and message are evaluated again here; nothing is printed.
                logTag()
                message()
            }
        }
    }

    /** Short class name of the caller, cleaned by the class name pattern and cut to 23 chars before API 26. */
    private inline fun CoroutineScope.logTag(): String {
        // The tag is the last dot-separated segment of the class name from StackTraces, falling
        // back to this scope's canonical class name and then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        // Every match of the anonymous class pattern is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26 a tag longer than 23 characters is cut, so a 30-character name keeps only
        // its first 23.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }
}
