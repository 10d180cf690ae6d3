/*
 * Uploads a captured document image or PDF to an OCR endpoint and turns the server's answer into a
 * capture outcome. uploadDocument calls attemptUpload, which first asks the session repository's
 * checkCpr for a response and only falls back to uploadCapture when that returns null. Any
 * throwable other than cancellation becomes a Failure. A non-null response then goes to the
 * injected RetryHandler, which chooses between Retake and Completed. The RetryHandler is shared by
 * both steps: its dataStore adds attempt counts to the upload params and its evaluateRetry reads
 * the answer, both keyed by the same tag and side string.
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
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.Koin
import org.koin.core.component.inject
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Takes the upload API and session repository as constructor arguments, while the retry handler is
 * resolved lazily through the Koin instance that getKoin returns.
 */
internal class CaptureUploadRepository(
    private val api: SingleFileUploadApi,
    private val cprSessionRepo: CprRepository,
) : KoinComponentHolder {
    /**
     * One parser instance is created per repository and passed to every evaluateRetry call.
     */
    private val retryParser = ActionResponseParser()
    private val retryCoordinator: RetryHandler by inject()

    /**
     * Internal result of attemptUpload: Success may hold a null response, and Failure holds a
     * numeric code plus the throwable's message.
     */
    sealed class UploadResult {
        data class Success(val response: APIResponse?) : UploadResult()
        data class Failure(val errorCode: Int, val errorMessage: String?) : UploadResult()
    }

    /**
     * inject() resolves retryCoordinator from this Koin instance.
     */
    override fun getKoin(): Koin = KoinInstance.koin

    /**
     * Maps UploadResult to CaptureOutcome. A Failure becomes Error with the same code and message.
     */
    suspend fun uploadDocument(
        captureData: DocCaptureResult,
        capture: WorkflowUIState.DocCapture,
        isDocumentUploaded: Boolean,
        barcodeString: String?,
    ): CaptureOutcome {
        log(HyperLogger.Level.DEBUG) { "daa3f70649fa721145d7d8f75b3caad6c9478718737fe5075df0808d78efc31b" }

        return when (val uploadResult = attemptUpload(captureData, capture, isDocumentUploaded, barcodeString)) {
            is UploadResult.Failure -> {
                CaptureOutcome.Error(uploadResult.errorCode, uploadResult.errorMessage)
            }

            is UploadResult.Success -> {
                val response = uploadResult.response
                log(HyperLogger.Level.DEBUG) { "c52da8e9ff836b15c234b34e5aae3451487e7cea6e05afffb4a6ef6c8c6acf82$response" }
                if (response == null) {
                    // A null response completes at once, without consulting the retry handler.
                    return CaptureOutcome.Completed(response, captureData)
                }

                // The URL only keys the attempt counter here; a check-session answer may come without one.
                val ocrEndpoint = capture.url.orEmpty()
                // The key matches the one passed to withAttemptCounts in uploadCapture, e.g. tag "doc" and
                // side "FRONT" give "doc_front".
                val tag = "${capture.tag}_${capture.side.lowercase()}"
                val retryResult = retryCoordinator.evaluateRetry(response, ocrEndpoint, tag, retryParser)

                // A null retryResult and a false shouldRetry both lead to Completed.
                if (retryResult?.shouldRetry == true) {
                    CaptureOutcome.Retake(message = retryResult.message, retryReasonCode = retryResult.reasonCode)
                } else {
                    CaptureOutcome.Completed(response, captureData)
                }
            }
        }
    }

    /**
     * Whenever checkCpr returns a non-null response, uploadCapture is never called and no file is
     * sent.
     */
    suspend fun attemptUpload(
        captureData: DocCaptureResult,
        capture: WorkflowUIState.DocCapture,
        isDocumentUploaded: Boolean,
        barcodeString: String?,
    ): UploadResult =
        try {
            UploadResult.Success(
                cprSessionRepo.checkCpr(capture.checkSessionHeaders)
                    ?: uploadCapture(captureData, capture, isDocumentUploaded, barcodeString),
            )
        } catch (t: Throwable) {
            // Cancellation is rethrown instead of being reported as a Failure.
            if (t is CancellationException) throw t
            log(HyperLogger.Level.ERROR, t) { "93b23693bcf6b0a1d1d46355369bce2bfcca2a8e22d32589036648dce6650c20" }
            // A KycException keeps its own code. Every other throwable, such as the
            // IllegalStateException from a missing URL in uploadCapture, is reported as 111.
            val errorCode = if (t is KycException) t.errorCode else 111
            UploadResult.Failure(errorCode = errorCode, errorMessage = t.message)
        }

    suspend fun uploadCapture(
        captureData: DocCaptureResult,
        capture: WorkflowUIState.DocCapture,
        isDocumentUploaded: Boolean,
        barcodeString: String?,
    ): APIResponse {
        val url = capture.url ?: error("OCR endpoint URL is required")
        log(HyperLogger.Level.DEBUG) {
            "98d7f379e284241b95f5d9451ea36ff5ecc27ae5bf82c5e8a098d782ed31ef32${url}" +
                "87851128b54db752534b04bda652520d5f1e70df845046c6ec3370b92b744661${capture.side}" +
                "75039551c77d778f70b588d6c3845c35f7ca0f9d07c356a7930337d862942b2b${captureData.imagePath}"
        }

        val requestConfig = RequestConfig(null, 120L, false, true)

        // Null header values are dropped and withTransactionId is applied before copying to a
        // mutable map, so that isDocumentUploaded and moduleId can be added.
        val headers =
            with(retryCoordinator) { capture.ocrHeaders.dropNullValues().withTransactionId(true) }
                .toMutableMap()
                .apply {
                    // Sent as the string "true" or "false".
                    put("isDocumentUploaded", isDocumentUploaded.toString())
                    if (get("moduleId") == null) {
                        // A moduleId already present in the OCR headers is kept.
                        capture.tag?.let { put("moduleId", it) }
                    }
                }

        val side = capture.side.lowercase()
        // capture.tag is nullable, so a null tag with side "FRONT" keys the counts as
        // "null_front".
        val params = retryCoordinator.dataStore.withAttemptCounts(capture.ocrParams.dropNullValues(), url, "${capture.tag}_$side")
            .toMutableMap()
        // A null, empty or whitespace-only barcode adds no param.
        barcodeString?.takeIf { it.isNotBlank() }?.let { params["barcodeString"] = it }
        // Set after withAttemptCounts, so these two replace any params of the same name.
        params["countryId"] = capture.countryId
        params["documentId"] = capture.document.id
        log(HyperLogger.Level.DEBUG) { "adc7e488793db482c9d91b6ca264cfd74d8d1ad5129b7312c479ba0068b63d57$params" }

        // Every param value, including countryId and documentId, is sent as its own text/plain
        // multipart body.
        val requestParams = params.mapValues {
            it.value.toRequestBody("text/plain".toMediaTypeOrNull())
        }

        // PDFs are sent as "pdf" with application/pdf, everything else as "image" with image/jpeg.
        val filePath = captureData.imagePath
        // The extension check ignores case, so "scan.PDF" is sent as a PDF.
        val isPdf = filePath.endsWith(".pdf", true)
        val imageFile = MultipartBody.Part.createFormData(
            if (isPdf) "pdf" else "image",
            File(filePath).name,
            File(filePath).asRequestBody((if (isPdf) "application/pdf" else "image/jpeg").toMediaTypeOrNull()),
        )

        // An empty allowedStatusCodes list falls back to SecurePolicy.defaultStatusCodes().
        val securePolicy = SecurePolicy(
            capture.encryptPayload,
            capture.validateSignature,
            capture.allowedStatusCodes.ifEmpty { SecurePolicy.defaultStatusCodes() },
        )

        // Holds a single entry, keyed by the same "pdf" or "image" name as the multipart part and
        // pointing at the local file path.
        val signatureFiles = SignatureFiles(
            mapOf(
                (if (filePath.endsWith(".pdf", true)) "pdf" else "image") to filePath,
            ),
        )

        // Exceptions from the call or from toApiResponse are not caught here; they reach
        // attemptUpload's catch.
        val response = api.uploadFile(
            url = url,
            headers = headers,
            imageFile = imageFile,
            params = requestParams,
            securePolicy = securePolicy,
            requestConfig = requestConfig,
            signatureFiles = signatureFiles,
        ).toApiResponse()

        log(HyperLogger.Level.DEBUG) {
            "41e2cfd5a9dcff2e9082ecff62407889b5dcd3933b257255c7912217d93a9f3c" +
                "\n  statusCode=${response.statusCode}" +
                "\n  statusMessage=${response.statusMessage}" +
                "\n  responseBody=${response.responseBody}" +
                "\n  errorBody=${response.errorBody}"
        }
        return response
    }

    /**
     * Writes one line of the form "tag - message", with a null message printed as "null " and the
     * error's localized message, if any, appended on a new line.
     */
    private inline fun log(
        level: HyperLogger.Level,
        error: Throwable? = null,
        message: () -> String?,
    ) {
        val logger = HyperLogger.getInstance()
        val errorSuffix = error?.localizedMessage?.let { "\n$it" } ?: ""
        logger.log(level, "${logTag()} - ${message() ?: "null "} $errorSuffix")

        // Entered when FeatureFlags.lazyFalse is false or the level is ERROR.
        if (!FeatureFlags.lazyFalse || level == HyperLogger.Level.ERROR) {
            // The package name is read reflectively, and any failure yields an empty string, which
            // makes the contains check below false.
            val packageName = runCatching {
                (
                    Class.forName("android.app.AppGlobals")
                        .getMethod("getInitialApplication")
                        .invoke(null) as Application
                    ).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are evaluated again; nothing further is written.
                logTag()
                message()
                error?.localizedMessage?.let { "\n$it" }
            }
        }
    }

    private fun logTag(): String {
        // Frame zero belongs to logTag itself, so the tag is normally this class's simple name.
        // Only an empty stack trace falls back to the canonical name and then to "N/A".
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        // Any text matching anonymousClass is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }
}
