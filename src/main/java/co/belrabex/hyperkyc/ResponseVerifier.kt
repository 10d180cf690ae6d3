/*
 * Checks a server's RSA signature over a call's request, response and uploaded files. Each file is
 * hashed (MD5, or SHA-256 when isV2), and the hex digests are joined in key order with the request
 * and response bodies. That string is HMAC-SHA256'd, keyed by a request id taken from headers or
 * response metadata. The RSA signature must cover the hex HMAC. verifyServerSignature drives
 * resolveRequestId and buildSignaturePayload, and turns any failure except KycException into
 * false.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.util.Base64
import co.belrabex.hyperlogger.HyperLogger
import org.json.JSONObject
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.TreeMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Every input is read only when verification runs, so each path in files (key to path) must still
 * point to a readable file then.
 */
internal class ResponseVerifier(
    private val files: Map<String, String>,
    private val requestBody: JSONObject,
    private val responseBody: JSONObject,
    private val requestHeaders: JSONObject?,
    private val responseHeaders: JSONObject?,
    private val isV2: Boolean = false
) {
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo RSA key, matching X509EncodedKeySpec below.
     */
    private val publicKeyBase64 =
        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA7hhIXqpCbIpfdilqLKVQ" +
                "R4wC/T7yUPDsn+/SgCcbv+ANi+zAHR4sQh/q4SvQhOdlPk81uk93Slu+2fr9jG4P" +
                "3toVYygKM92mYxnXia/NpFLviJg+0iHoIywqGjpa5YGU/7x4IfklkO0/BdCerq3+" +
                "PrzepD9FI0LnVxKaoki3QpgTb+HSg9IIgWd+alj8YFcRklvwzySZN0ACGrKfyOsb" +
                "8cxJXn9+n5mR/EDOrG9ET0yjW4d9eonP7R+3yx0h0Ihb0EBoLAUI0u0C9oL07j23" +
                "+ZArbLjQH4dKHiXwPlmTdjTyQk4UyXHiJgUPmeCQw6YjTOj+ZsgIyEQSSmiaETPG" +
                "81voIAuGMaWvRF4gTmzCF9cpb1JOubk/2Kp/39ow9av8NxxeI4XmlUVV8ogaC6Wn" +
                "LTytTATRZSqoyHV36R391vO6tQ3KC7/EAin+0RmyFkKbjBWXMS5I+GhSRkvXz9gM" +
                "gGsfCgAsId+aE85chReUK92TX+/Q22p7a7DOwS+4mQqndV45GjgSJiTeSkqEcMre" +
                "6VtG+NdgDfV0WMvOAr+jI8WpKXpuOOBIhswiG0wcroT3Bya2FLvGzMfKWm5Q8IE4" +
                "gfhEzZmJTLYg7deHGjMV+3o/nM+BMswNpVPgnmjGy00VfzH1O5pq2QiXTJrFAqAA" +
                "Y70Ri/xxTdmnXvh+W83NH8MCAwEAAQ=="

    /**
     * Priority: request header transactionId, then response header X-HV-Request-Id, then
     * metadata.transactionId, then metadata.requestId, else "". The result becomes the HMAC key,
     * so changing this order changes what is signed.
     */
    fun resolveRequestId(): String {
        val requestId = if (requestHeaders != null && requestHeaders.has("transactionId")) requestHeaders.getString("transactionId")
        else if (responseHeaders != null && responseHeaders.has("X-HV-Request-Id")) responseHeaders.getString("X-HV-Request-Id")
        else if (responseBody.has("metadata")) {
            val metadata = responseBody.getJSONObject("metadata")
            // optString with a default means metadata lacking both keys yields "" instead of
            // throwing.
            if (metadata.has("transactionId")) metadata.getString("transactionId") else metadata.optString("requestId", "")
        } else ""
        // An empty id is only logged at debug level and still returned; SecretKeySpec rejects an
        // empty key, so verification then ends in the failure path and returns false.
        if (requestId.isEmpty()) {
            // Log tag is the first stack frame's simple class name, falling back to this class's
            // canonical name, then "N/A".
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: ResponseVerifier::class.java.canonicalName ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) tag = matcher.replaceAll("")
            // Android before API 26 rejected log tags longer than 23 characters, hence truncation
            // only on older versions.
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag = tag.substring(0, 23)
            MessageLogUtil.logMessage(
                StringBuilder(),
                tag,
                " - 321603f1e5b77bcc0694f9809186287967cb4d0e7de23d5b430de34d44f8b853 ",
                HyperLogger.getInstance(),
                HyperLogger.Level.DEBUG
            )
            if (!FeatureFlags.lazyFalse) {
                // Package name is read reflectively through AppGlobals; any failure gives "".
                val packageName = runCatching {
                    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                        .invoke(null) as Application).packageName
                }.getOrDefault("")
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    // The tag is computed here but not printed
                    var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className?.substringAfterLast('.')
                        ?: ResponseVerifier::class.java.canonicalName ?: "N/A"
                    val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                    if (debugMatcher.find()) debugTag = debugMatcher.replaceAll("")
                    if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) debugTag.substring(0, 23)
                }
            }
        }
        return requestId
    }

    /**
     * Order is fixed: file digests sorted by key, then request body, then response body, each body
     * rendered by keysToString; with no files the payload starts with the request body.
     */
    fun buildSignaturePayload(): String {
        val sb = StringBuilder()
        // Each file contributes 64 hex characters under SHA-256, 32 under MD5.
        val algorithm = if (isV2) HASH_ALGORITHM_SHA256 else HASH_ALGORITHM_MD5
        val fileHashesMap = TreeMap<String, String>()
        for ((key, value) in files) {
            // A fresh digest per file keeps one file's bytes out of another's hash.
            val messageDigest = MessageDigest.getInstance(algorithm)
            // Streams in 8 KiB chunks, so file size is not bounded by memory; a missing path
            // throws, which verifyServerSignature turns into false.
            FileInputStream(value).use { inputStream ->
                val buf = ByteArray(1024 * 8)
                while (true) {
                    val count = inputStream.read(buf)
                    // read returns -1 at end of stream, so the loop stops there.
                    if (count <= 0) break
                    messageDigest.update(buf, 0, count)
                }
            }
            // TreeMap sorts by key, e.g. "back" before "front", regardless of the order files
            // iterates in.
            fileHashesMap[key] = messageDigest.digest().toHexString()
        }
        return sb.append(fileHashesMap.values.joinToString(""))
            .append(requestBody.keysToString())
            .append(responseBody.keysToString())
            .toString()
    }

    @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
    fun verifyServerSignature(serverSignature: String): Boolean = runCatching {
        val requestId = resolveRequestId()
        val sign = hmacSha256(buildSignaturePayload(), requestId)
        // Android's DEFAULT decoder accepts the standard alphabet used by the key constant.
        val publicKeyBytes = Base64.decode(publicKeyBase64, Base64.DEFAULT)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyBytes))
        Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(sign.toByteArray())
        }.verify(kotlin.io.encoding.Base64.Default.decode(serverSignature))
    }.onFailure { ex ->
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: ResponseVerifier::class.java.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) tag = matcher.replaceAll("")
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag = tag.substring(0, 23)
        LogUtil.logMessage(
            StringBuilder().append(tag)
                .append(" - b722525381bdcbf59e5562b0dc994f96c83a47564f16e60e1ee4f816c306207c "),
            ex.localizedMessage?.let { "\n$it" } ?: "",
            HyperLogger.getInstance(),
            HyperLogger.Level.ERROR
        )
        FeatureFlags.lazyFalse
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // The tag and message are computed here but not printed
            var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: ResponseVerifier::class.java.canonicalName ?: "N/A"
            val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
            if (debugMatcher.find()) debugTag = debugMatcher.replaceAll("")
            if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) debugTag.substring(0, 23)
            ex.localizedMessage?.let { "\n$it" }
        }
        // Throwing inside onFailure propagates past getOrDefault, so KycException reaches the
        // caller while every other error becomes false.
        if (ex is KycException) throw ex
    }.getOrDefault(false)

    companion object {
        const val HASH_ALGORITHM_MD5 = "MD5"
        const val HASH_ALGORITHM_SHA256 = "SHA-256"

        // Keyed by the secret's UTF-8 bytes; output is always 64 lowercase hex characters.
        fun hmacSha256(data: String, secret: String): String = Mac.getInstance("HmacSHA256").let { mac ->
            mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            mac.doFinal(data.toByteArray()).toHexString()
        }

        // Byte -1 gives i = -1; (i shr 4) and 0x0f = 15 and i and 0x0f = 15, so "ff". The masks
        // keep sign-extended bits from producing a negative index.
        fun ByteArray.toHexString(): String = buildString {
            for (b in this@toHexString) {
                val i = b.toInt()
                append("0123456789abcdef"[i shr 4 and 0x0f])
                append("0123456789abcdef"[i and 0x0f])
            }
        }
    }
}
