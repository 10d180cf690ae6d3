/*
 * Optionally encrypts an outgoing OkHttp request and checks a server signature on its response, as
 * set by a SecurePolicy tag on each request. With both flags off, the request passes straight
 * through. Otherwise a fresh AES context collects the request headers, any signed-file hashes and
 * a JSON copy of the request body, and is attached as a tag before CryptoManager encrypts the
 * request. After the call, the response is decrypted, and when verification is on, that context
 * plus the response headers and body go to ResponseVerifier, whose failure raises a
 * ServerException.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.data.network.models.SecurePolicy
import co.belrabex.hyperkyc.data.network.models.SignatureFiles
import co.belrabex.hyperlogger.HyperLogger
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject
import org.koin.core.Koin
import org.koin.core.component.inject

/**
 * CryptoManager is resolved lazily through the Koin returned by getKoin, so KoinInstance.koin must
 * be usable by the first intercept call.
 */
class CryptoInterceptor : Interceptor, KoinComponentHolder {
    private val crypto: CryptoManager by inject()

    override fun getKoin(): Koin = KoinInstance.koin

    override fun intercept(chain: Interceptor.Chain): Response {
        log(HyperLogger.Level.DEBUG, CryptoInterceptor::class.java, "d556914ecfec8ac7dbc556337f407460f134dab6147fe06f6ba3b291435481ed")

        val originalRequest = chain.request()
        // A request without a SecurePolicy tag gets both flags false and takes the pass-through
        // branch just below.
        val policy: SecurePolicy = originalRequest.tag(SecurePolicy::class.java) ?: SecurePolicy(false, false, emptyList())

        // Destructuring follows SecurePolicy's component order: encrypt flag, verify flag, then
        // allowed status codes.
        val (shouldEncrypt, verifyServer, responseCodes) = policy

        if (!shouldEncrypt && !verifyServer) {
            return chain.proceed(originalRequest)
        }

        // A new context per call keeps headers and bodies of separate requests apart.
        val ctx = CryptoUtils.newAesContext()

        // Headers are copied from the request before encryptRequest runs.
        originalRequest.headers.names().forEach { name ->
            ctx.requestHeaders.put(name, originalRequest.header(name))
        }

        // Without a SecurePolicy-independent SignatureFiles tag, ctx.files stays empty.
        originalRequest.tag(SignatureFiles::class.java)?.let { fileHashes ->
            ctx.files.putAll(fileHashes.signedFiles)
        }

        // Attach context tag so CryptoManager can use it.
        val taggedRequest = originalRequest.newBuilder()
            .tag(CryptoContext::class.java, ctx)
            .build()

        // --- Request Body Capture (JSON and Multipart) ---
        log(HyperLogger.Level.DEBUG, CryptoManager::class.java, "7ee4c7f7f6f46c2254b858f7fa65a7e1432e61f08525519a214244fa053cd104")
        // This reads back the ctx attached just above.
        val crypContext = taggedRequest.tag(CryptoContext::class.java)
        if (crypContext != null) {
            val body = taggedRequest.body
            when (body) {
                is MultipartBody -> {
                    val formFields = JSONObject()
                    for (part in body.parts) {
                        // For a header like form-data; name="doc" the name becomes doc; a part
                        // without the header is stored under the empty key.
                        val contentDisposition = part.headers?.get("Content-Disposition")
                        val name = contentDisposition?.substringAfter("name=\"")?.substringBefore("\"") ?: ""
                        val fileName = MultipartPartUtils.extractFileName(part)
                        // Only capture non-file fields
                        if (fileName == null) {
                            // Writing the part into a Buffer yields its text; a repeated field
                            // name overwrites the earlier value in formFields.
                            val buffer = Buffer()
                            part.body.writeTo(buffer)
                            formFields.put(name, buffer.readUtf8())
                        }
                    }
                    crypContext.requestBody = formFields
                }
                else -> {
                    if (body != null) {
                        val buffer = Buffer()
                        body.writeTo(buffer)
                        val bodyString = buffer.readUtf8()
                        if (bodyString.isNotBlank()) {
                            // A non-blank body that is not a JSON object makes JSONObject throw,
                            // and that exception leaves intercept; a blank body leaves requestBody
                            // unset.
                            crypContext.requestBody = JSONObject(bodyString)
                        }
                    }
                }
            }
        }
        // --- End Request Body Capture ---

        // 1️⃣ Encrypt request
        val finalRequest =
            if (shouldEncrypt) crypto.encryptRequest(taggedRequest)
            else taggedRequest

        // 2️⃣ Execute HTTP call
        val rawResponse = chain.proceed(finalRequest)

        // 3️⃣ Decrypt response
        val decryptedResponse = CryptoManager.decryptResponse(rawResponse)

        // 4️⃣ Optional verification
        if (verifyServer) {
            // Debug logs
            log(
                HyperLogger.Level.DEBUG,
                CryptoInterceptor::class.java,
                "a563efbe9147c1a9490a9c72fb816da898e992bc0da603b486c0be655503652d${decryptedResponse.code}f55d9e0ccb99eb5edbd9486d56741fbd1503aa4233e86af10a01aaaa5e7d9be4$responseCodes"
            )

            // Validate response code against policy (fallback to default success codes if empty)
            val code = decryptedResponse.code
            // An empty code list falls back to the defaults; with [200] and a 201 response the
            // code is only logged and the response is returned unverified.
            val isCodeAllowed = responseCodes.ifEmpty { SecurePolicy.defaultStatusCodes() }
                .contains(code)
            if (!isCodeAllowed) {
                log(
                    HyperLogger.Level.DEBUG,
                    CryptoInterceptor::class.java,
                    "9b82afacaae2bcb2dcbbefb49f8c871bd476c2efb709aa8b20f0c5749ce2301a${code}7e8795aff83b69580e7bf75ae645f0f241563b37d0ec79281d7072b393cfdc8d"
                )
            } else {
                // Prefer the V2 signature header, fall back to the V1 header
                val v2Sig = decryptedResponse.header("X-HV-Signature-V2")
                // The V2 header wins when both are present, and its presence alone selects V2
                // verification below.
                val serverSig = v2Sig
                    ?: decryptedResponse.header("X-HV-Signature")
                if (serverSig == null) {
                    log(HyperLogger.Level.DEBUG, CryptoInterceptor::class.java, "df1b8d7a6bf55252fdeb060e0909518d16757a013b3d3104e8a44c0a58aadfa2")
                    // An allowed status with no signature header at all is treated as tampering.
                    throw KycException.ServerException("Network tampering detected")
                } else {
                    // The context is read from the request the response carries, so it must
                    // survive encryptRequest and decryptResponse.
                    val cryptoContext = decryptedResponse.request.tag(CryptoContext::class.java)
                        ?: throw KycException.ClientError("Missing CryptoContext")

                    // Peek the response body without consuming it.
                    val responseBody = decryptedResponse.peekBody(Long.MAX_VALUE)
                    // peekBody buffers a copy so the caller can still read the body; an empty or
                    // non-JSON body is verified as an empty object.
                    val json = try { JSONObject(responseBody.string()) } catch (e: Throwable) { JSONObject() }

                    // Collect all response headers for verification
                    val headersToVerify = JSONObject()
                    // For a repeated header name, headers[name] yields only its last value.
                    decryptedResponse.headers.names().forEach { name ->
                        headersToVerify.put(name, decryptedResponse.headers[name])
                    }

                    val isV2SignaturePresent = v2Sig != null

                    val verifier = ResponseVerifier(
                        requestHeaders = cryptoContext.requestHeaders,
                        requestBody = cryptoContext.requestBody,
                        responseBody = json,
                        files = cryptoContext.files,
                        responseHeaders = headersToVerify,
                        isV2 = isV2SignaturePresent
                    )

                    // Verification uses the request data captured before encryption together with
                    // the decrypted response.
                    val verified = verifier.verifyServerSignature(serverSig)
                    if (!verified) {
                        log(HyperLogger.Level.ERROR, CryptoInterceptor::class.java, "cfb3b9451cda177f7f9e88c69fd61a7d2854bb9165048e22a5e984fec29cc815")
                        throw KycException.ServerException("Network tampering detected")
                    }
                }
            }
        }

        return decryptedResponse
    }

    /**
     * Always writes through MessageLogUtil; the Logcat branch runs for errors, or for any level
     * when the flag allows.
     */
    private fun log(level: HyperLogger.Level, owner: Class<*>, message: String) {
        val logger = HyperLogger.getInstance()
        MessageLogUtil.logMessage(StringBuilder(), logTag(owner), " - $message ", logger, level)
        val logcatDisabled = FeatureFlags.lazyFalse
        // Errors are always considered for Logcat output; other levels only when Logcat is enabled.
        if (level == HyperLogger.Level.ERROR || !logcatDisabled) {
            // The package name is read reflectively; any failure gives an empty string, so the
            // check below is false.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag for the debug Logcat output
                logTag(owner)
            }
        }
    }

    /**
     * Builds a tag from the simple class name of the first stack frame, else the owner's canonical
     * name, else N/A.
     */
    private fun logTag(owner: Class<*>): String {
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: owner.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            // Text matched by the anonymous-class pattern is stripped from the tag.
            tag = matcher.replaceAll("")
        }
        // Older Android versions limit log tags to 23 characters
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            // On API levels below 26, a 30-character tag keeps only its first 23 characters.
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
