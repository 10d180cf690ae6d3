/*
 * Turns one finished face-capture session into a liveness call and reports the outcome as a
 * LivenessResult, running the work on Dispatchers.IO. submitInBackground first has
 * collectRequestData build the headers and form fields, then submitLiveness either returns the CPR
 * session response or uploads the image and frames through callLivenessApi. retryCoordinator,
 * taken from KoinInstance, supplies the transaction-id header and the attempt counts. Errors other
 * than cancellation come back as a Failure: building errors with code 111, and upload errors
 * through toFailure.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.data.network.models.APIResponse
import co.belrabex.hyperkyc.data.network.models.RequestConfig
import co.belrabex.hyperkyc.data.network.models.SecurePolicy
import co.belrabex.hyperkyc.data.network.models.SignatureFiles
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.koin.core.Koin
import org.koin.core.component.inject
import java.io.File

/**
 * Submits one completed camera session as a liveness request.
 */
internal open class RetryingLivenessRepository(
    private val api: MultipartUploadApi,
    private val cprSessionRepo: CprRepository,
) : KoinComponentHolder {

    internal val retryParser = ActionResponseParser()
    /**
     * Resolved lazily through getKoin() on first access, which in this class happens inside
     * collectRequestData.
     */
    internal val retryCoordinator: RetryHandler by inject()

    /**
     * Success holds either the CPR response, with requestData always null, or the liveness
     * response, with requestData only when the capture asks for it to be stored.
     */
    sealed class LivenessResult {
        data class Success(val response: APIResponse?, val requestData: FaceRequestData? = null) : LivenessResult()
        data class Failure(val errorCode: Int, val errorMessage: String?) : LivenessResult()
    }

    /**
     * The override makes inject() resolve retryCoordinator from KoinInstance rather than
     * the global Koin instance. It is final, so subclasses cannot switch the container.
     */
    final override fun getKoin(): Koin = KoinInstance.koin

    suspend fun submitInBackground(
        result: FaceCaptureResult,
        faceCapture: WorkflowUIState.FaceCapture,
    ): LivenessResult = withContext(Dispatchers.IO) {
        val requestData: FaceRequestData
        try {
            requestData = collectRequestData(result, faceCapture)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Throwable) {
            // Any error while building the request, such as a missing URL or malformed
            // captureData, ends here with code 111 and makes no network call.
            return@withContext LivenessResult.Failure(111, e.message)
        }

        submitLiveness(result, faceCapture, requestData)
    }

    internal suspend fun collectRequestData(
        result: FaceCaptureResult,
        faceCapture: WorkflowUIState.FaceCapture,
    ): FaceRequestData {
        // A null URL throws here, and submitInBackground turns that into Failure 111.
        val livenessUrl = faceCapture.url
            ?: throw IllegalStateException("Liveness endpoint URL is required")
        val headers = faceCapture.livenessHeaders.dropNullValues()
        // The transaction-id header is added through retryCoordinator, and toMutableMap gives a
        // map that can then take camera-level.
        val updatedHeaders = with(retryCoordinator) {
            headers.withTransactionId(addIfMissing = true)
        }.toMutableMap()

        // Camera level is sent both as this header and as a body field further down.
        result.cameraLevel?.let { updatedHeaders["camera-level"] = normalizeCameraXId(it) }

        val params = faceCapture.livenessParams.dropNullValues()
        // Attempt counts are looked up by the endpoint URL and the capture tag.
        val postData = retryCoordinator.dataStore.withAttemptCounts(
            info = params,
            path = livenessUrl,
            subpath = faceCapture.tag,
        )

        val faceCoordinates = result.faceCoords
        val realtimeCaptureData = result.captureData
        val isBackCamera = result.isBackCamera
        val cameraLevel = result.cameraLevel

        val body = buildMap {
            putAll(postData)
            // Coordinates are sent only when there are exactly four; with floating-point values,
            // toInt drops the fraction, so 10.7 becomes 10.
            if (faceCoordinates != null && faceCoordinates.size == 4) {
                put("face-coordinates", JSONObject().apply {
                    put("x1", faceCoordinates[0].toInt())
                    put("y1", faceCoordinates[1].toInt())
                    put("x2", faceCoordinates[2].toInt())
                    put("y2", faceCoordinates[3].toInt())
                }.toString())
            }
            if (!realtimeCaptureData.isNullOrEmpty()) {
                // Re-parsing makes any captureData that is not a JSON object throw here, and the
                // caller reports it as Failure 111.
                put("captureData", JSONObject(realtimeCaptureData).toString())
            }
            isBackCamera?.let { put("isBackCamera", it.toString()) }
            cameraLevel?.let { put("camera-level", normalizeCameraXId(it)) }
            // Device info without its null values is copied into a HashMap, collectSystemInfo adds
            // to that same map, and the result is sent as one JSON string. Keys put after putAll
            // replace same-named keys from postData.
            put(
                "additionalMetadata",
                JSONObject(HashMap<String, Any>(getDeviceInfo(AppContext.appCtx).filterValues { it != null } as Map<String, Any>).apply { collectSystemInfo(AppContext.appCtx, this) })
                    .toString(),
            )
        }

        return FaceRequestData(headers = updatedHeaders, bodyParams = body)
    }

    internal suspend fun submitLiveness(
        result: FaceCaptureResult,
        faceCapture: WorkflowUIState.FaceCapture,
        requestData: FaceRequestData,
    ): LivenessResult {
        return try {
            // A non-null CPR response ends the submission as a Success without any upload, so
            // nothing from requestData is stored.
            val cprResponse = cprSessionRepo.checkCpr(faceCapture.checkSessionHeaders)
            if (cprResponse != null) {
                return LivenessResult.Success(response = cprResponse, requestData = null)
            }

            val livenessResponse = callLivenessApi(result, faceCapture, requestData)

            // The built request is kept only when storeAdditionalModuleData is true.
            LivenessResult.Success(
                response = livenessResponse,
                requestData = if (faceCapture.storeAdditionalModuleData) requestData else null,
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            throwable.toFailure()
        }
    }

    private suspend fun callLivenessApi(
        result: FaceCaptureResult,
        faceCapture: WorkflowUIState.FaceCapture,
        requestData: FaceRequestData,
    ): APIResponse {
        // Checked again because submitLiveness is internal and can reach this without
        // collectRequestData.
        val livenessUrl = faceCapture.url
            ?: throw IllegalStateException("Liveness endpoint URL is required")

        val headers = requestData.headers
        // The image part is always built from fullImagePath and labelled image/jpeg, with no check
        // that the file exists.
        val imagePart = result.fullImagePath.let { imagePath ->
            val file = File(imagePath)
            MultipartBody.Part.createFormData(
                name = "image",
                filename = file.name,
                body = file.asRequestBody("image/jpeg".toMediaTypeOrNull()),
            )
        }
        // Frames are attached only when the zip path exists on disk; otherwise the part is null.
        val framesPart = result.frames.zipFile?.absolutePath
            ?.takeIf { File(it).exists() }
            ?.let { framesPath ->
                val framesFile = File(framesPath)
                MultipartBody.Part.createFormData(
                    name = "frames",
                    filename = framesFile.name,
                    body = framesFile.asRequestBody("application/zip".toMediaTypeOrNull()),
                )
            }

        // Every body field becomes its own text/plain multipart part.
        val formFields = requestData.bodyParams.mapValues { (_, value) ->
            value.toRequestBody("text/plain".toMediaTypeOrNull())
        }

        // An empty allowedStatusCodes list falls back to SecurePolicy's defaults.
        val payloadValidationPolicy = SecurePolicy(
            shouldEncrypt = faceCapture.encryptPayload,
            validateSignature = faceCapture.validateSignature,
            allowedCodes = faceCapture.allowedStatusCodes.ifEmpty { SecurePolicy.defaultStatusCodes() },
        )
        // Uses the same existence check as framesPart, so the signed file list always matches the
        // parts that are sent.
        val signatureFiles = SignatureFiles(
            signedFiles = buildMap {
                put("image", result.fullImagePath)
                result.frames.zipFile?.absolutePath
                    ?.takeIf { File(it).exists() }
                    ?.let { put("frames", it) }
            },
        )
        // The upload allows 120 seconds and retries on failure.
        val response = api.uploadMedia(
            url = livenessUrl,
            headers = headers,
            image = imagePart,
            iris = null,
            frames = framesPart,
            formFields = formFields,
            policy = payloadValidationPolicy,
            requestConfig = RequestConfig(timeoutSeconds = 120L, retryOnFailure = true),
            signatureFiles = signatureFiles,
        )

        return response.toApiResponse()
    }

    // Tag from the calling class name, without anonymous-class suffixes; pre-O tags are capped at 23 chars
    private fun logTag(): String {
        // The first stack frame is the one that created the Throwable. Its class name is taken
        // after the last dot, with canonicalName and then "N/A" as fallbacks.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // For example, "RetryingLivenessRepository" has 26 characters and becomes
        // "RetryingLivenessReposit" below API 26.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    /**
     * Logs the error at ERROR level, adding the localized message on a new line when there is one.
     */
    internal fun Throwable.toFailure(): LivenessResult.Failure {
        HyperLogger.getInstance().log(
            HyperLogger.Level.ERROR,
            "${logTag()} - c5960729b21ea1b0492257d86379fc34fa846e5a0399501957c9705f4352aec8 " +
                (localizedMessage?.let { "\n$it" } ?: ""),
        )
        FeatureFlags.lazyFalse
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
            localizedMessage?.let { "\n$it" }
        }

        // A KycException keeps its own code; every other throwable maps to 111.
        val errorCode = if (this is KycException) this.errorCode else 111

        // The Failure carries message, not the localizedMessage used in the log line.
        return LivenessResult.Failure(errorCode, message)
    }
}
