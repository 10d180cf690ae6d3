/*
 * Submits a face capture for a liveness check and turns the outcome into a CaptureState: an error,
 * a retake or a completed result. invoke first collects request data through the repository, then
 * either submits liveness or, when liveness is disabled, wraps whatever was collected in a success
 * with no response. A success that carries a response goes to the retry coordinator, which may
 * turn it into a retake. Otherwise the elapsed time is logged and tracked as a milestone. The
 * private helpers at the end write to HyperLogger under a tag read from the call stack.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.RetryingLivenessRepository.LivenessResult
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class FaceCaptureUploader(
    private val result: FaceCaptureResult,
    private val faceCapture: WorkflowUIState.FaceCapture,
    private val repository: RetryingLivenessRepository
) {
    suspend operator fun invoke(scope: CoroutineScope): CaptureState {
        val startTime = System.currentTimeMillis()
        scope.log(
            HyperLogger.Level.DEBUG,
            "a823a4a7d85db7fb0a1470cd5487cbf81d76c85be95b7e60b33b263250384ad8$startTime"
        )
        MilestoneTracker.track(
            CaptureMilestone.API_UPLOAD_START,
            metadata = mapOf("imageSizeKB" to File(result.fullImagePath).length() / 1024L)
        )

        // The result is null only when liveness is disabled and no extra module data is stored.
        // CancellationException is rethrown so that coroutine cancellation is not treated as an
        // ordinary collection failure.
        val requestDataResult = when {
            faceCapture.disableLiveness && !faceCapture.storeAdditionalModuleData -> null
            else -> runCatching { repository.collectRequestData(result, faceCapture) }
                .onFailure { if (it is CancellationException) throw it }
        }

        // With liveness disabled, a failure to collect data is only logged. The flow still
        // succeeds, with null request data and no network response.
        val livenessResult = if (faceCapture.disableLiveness) {
            requestDataResult?.exceptionOrNull()?.let { exception ->
                scope.log(
                    HyperLogger.Level.ERROR,
                    "0424e2bc2efc18071ca6e2b39af610036e0cf52ac8458d22c89db97c8c706708",
                    exception
                )
            }
            LivenessResult.Success(response = null, requestData = requestDataResult?.getOrNull())
        } else {
            // The !! holds here because, when liveness is enabled, the when above always ran
            // runCatching. A collection failure is converted with the repository's toFailure.
            requestDataResult!!.fold(
                onSuccess = { requestData ->
                    repository.submitLiveness(result, faceCapture, requestData)
                },
                onFailure = { with(repository) { it.toFailure() } }
            )
        }

        when (livenessResult) {
            is LivenessResult.Failure -> {
                return CaptureState.Error(livenessResult.errorCode, livenessResult.errorMessage)
            }

            is LivenessResult.Success -> {
                val response: APIResponse? = livenessResult.response
                val requestData = livenessResult.requestData
                if (response != null) {
                    // This check happens only when a response exists. A null decision, or one
                    // whose shouldRetry is false, falls through to completion. url!! requires a
                    // URL to be set whenever a response came back.
                    val decision = repository.retryCoordinator.evaluateRetry(
                        response,
                        faceCapture.url!!,
                        faceCapture.tag.orEmpty(),
                        repository.retryParser
                    )
                    if (decision != null && decision.shouldRetry) {
                        return CaptureState.Retake(message = decision.message, retryReasonCode = decision.reasonCode)
                    }
                }

                val endTime = System.currentTimeMillis()
                // For example, a start of 1000 and an end of 3500 gives 2500 ms, which is reported
                // as durationMs.
                val extractionTime = endTime - startTime
                scope.log(
                    HyperLogger.Level.DEBUG,
                    "0f459b16cfb2ee1d8e02a81b80aedf86b583a0f4464532de1f31d54b788f968e${endTime}" +
                        "b45ad69a34b10ef22b1afb02bd8125d6714dc16ea864ea31538a6c1a7a238bac${extractionTime}" +
                        "f785c3ce1d580c8f22c1db8a14cf1268e44279ff5d461361dbbfaf19e8b11578"
                )
                MilestoneTracker.track(
                    CaptureMilestone.API_RESPONSE,
                    metadata = mapOf("durationMs" to extractionTime)
                )

                return CaptureState.Completed(
                    apiResponse = response,
                    requestData = requestData,
                    captureResult = result
                )
            }
        }
    }
}

// Tag from the calling class name, falling back to the receiver's class, without anonymous-class suffixes.
private fun Any?.logTag(): String {
    // Frame 0 is logTag and frame 1 is log; past a default-argument or accessor bridge is the class that called log.
    var tag = Throwable().stackTrace.drop(2)
        .firstOrNull { !it.methodName.endsWith("\$default") && !it.methodName.startsWith("access\$") }
        ?.className?.substringAfterLast('.')
        ?: this?.javaClass?.canonicalName
        ?: "N/A"
    // Removes every match of the anonymous-class pattern from the tag.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Below API 26, tags longer than 23 characters keep only their first 23 characters. A
    // 30-character tag, for example, is cut to 23.
    return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
}

private fun Any?.log(level: HyperLogger.Level, message: String, throwable: Throwable? = null) {
    val instance = HyperLogger.getInstance()
    // The suffix is empty when there is no throwable or it has no localized message. A space still
    // follows the message either way.
    val suffix = throwable?.localizedMessage?.let { "\n$it" } ?: ""
    instance.log(level, "${logTag()} - $message $suffix")

    val logcatDisabled = FeatureFlags.lazyFalse
    // This block runs unless logcat is disabled, and it always runs for ERROR. If the reflective
    // package lookup throws, the package name falls back to an empty string, which fails the
    // contains check.
    if (!logcatDisabled || level == HyperLogger.Level.ERROR) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // The tag is resolved but not written anywhere.
            logTag()
        }
    }
}
