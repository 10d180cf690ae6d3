// Stand-in for the backend's side of the SDK's request encryption and response signing: the counterpart of
// CryptoManager/CryptoUtils (RSA-OAEP-wrapped AES-GCM key "trace" and IV "imprint", AES-GCM "payload" and
// file parts, AES-GCM "payload" reply) and of ResponseVerifier (X-HV-Signature-V2 over file hashes,
// request fields and response body, HMAC-SHA256 keyed by the request id, then SHA256withRSA).
// The RSA key pair is made here; its public half (Base64 X.509) is what the SDK keeps as its session token.
package co.belrabex.hyperkyc.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecureChannel {
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val publicKeyBase64: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    /** The AES key and IV one encrypted request carried; the reply is sealed with the same pair. */
    class Session(val key: SecretKeySpec, val iv: ByteArray)

    private fun b64(s: String): ByteArray = Base64.getMimeDecoder().decode(s.trim())

    private fun rsaDecrypt(s: String): ByteArray =
        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, keyPair.private) }
            .doFinal(b64(s))

    private fun aes(mode: Int, session: Session, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, session.key, GCMParameterSpec(128, session.iv)) }
            .doFinal(data)

    private fun open(trace: String, imprint: String) =
        Session(SecretKeySpec(rsaDecrypt(trace), "AES"), b64(String(rsaDecrypt(imprint), Charsets.UTF_8)))

    /** Encrypted multipart ("payload", "imprint", "trace" + encrypted files) -> plain text parts and files. */
    fun openMultipart(parts: List<Part>): Pair<Session?, List<Part>> {
        val byName = parts.associateBy { it.name }
        val payload = byName["payload"]; val trace = byName["trace"]; val imprint = byName["imprint"]
        if (payload == null || trace == null || imprint == null) return null to parts
        val session = open(trace.text, imprint.text)
        val fields = JsonParser.parseString(String(aes(Cipher.DECRYPT_MODE, session, b64(payload.text)), Charsets.UTF_8)).asJsonObject
        val plain = parts.filter { it.fileName != null }.map { Part(it.name, it.fileName, it.contentType, aes(Cipher.DECRYPT_MODE, session, it.data)) } +
            fields.entrySet().map { (k, v) -> Part(k, null, "text/plain", (if (v.isJsonPrimitive) v.asString else v.toString()).toByteArray()) }
        return session to plain
    }

    /** Encrypted JSON body {"payload","trace","imprint"} -> the plain JSON text. */
    fun openJson(body: String): Pair<Session?, String> {
        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null to body
        if (!json.has("payload") || !json.has("trace") || !json.has("imprint")) return null to body
        val session = open(json["trace"].asString, json["imprint"].asString)
        return session to String(aes(Cipher.DECRYPT_MODE, session, b64(json["payload"].asString)), Charsets.UTF_8)
    }

    /** The reply CryptoManager.decryptResponse reads: {"payload": Base64(AES-GCM(json))}. */
    fun seal(session: Session, json: String): String = JsonObject().apply {
        addProperty("payload", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, session, json.toByteArray())))
    }.toString()

    /** X-HV-Signature-V2: SHA-256 hex of each file (sorted by part name) + request fields + response body. */
    fun sign(files: Map<String, ByteArray>, requestFields: JsonObject, response: JsonObject, requestId: String): String {
        val hashes = files.toSortedMap().values.joinToString("") { hex(MessageDigest.getInstance("SHA-256").digest(it)) }
        val payload = hashes + canonical(requestFields) + canonical(response)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(requestId.toByteArray(), "HmacSHA256")) }
        val signed = hex(mac.doFinal(payload.toByteArray()))
        return Base64.getEncoder().encodeToString(
            Signature.getInstance("SHA256withRSA").apply { initSign(keyPair.private); update(signed.toByteArray()) }.sign()
        )
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** The client's keysToString/JsonObjectFormatter form: {"k":v,...}, keys sorted, nested objects alike. */
    fun canonical(o: JsonObject): String =
        o.keySet().sorted().joinToString(",", "{", "}") { "\"$it\":" + value(o[it]) }

    private fun value(v: JsonElement?): String = when {
        v == null || v.isJsonNull -> "null"
        v.isJsonObject -> canonical(v.asJsonObject)
        v.isJsonArray -> array(v.asJsonArray)
        v.asJsonPrimitive.isString -> "\"" + v.asString.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            .replace("\t", "\\t").replace("\r", "\\r").replace("\b", "\\b").replace("\u000C", "\\f") + "\""
        else -> v.asJsonPrimitive.toString()
    }

    private fun array(a: JsonArray): String = when {
        a.size() == 0 -> "[]"
        a.any { !it.isJsonObject } -> a.toString()
        else -> a.joinToString(",", "[", "]") { canonical(it.asJsonObject) }
    }
}
