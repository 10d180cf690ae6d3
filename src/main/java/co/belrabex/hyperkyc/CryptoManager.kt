/*
 * Encrypts outgoing requests that carry a CryptoContext tag and decrypts their JSON responses,
 * using AES for the data and RSA for the key material. The payload and any file parts are
 * AES-encrypted with the context's key and IV. That key and the Base64 IV are RSA-encrypted with
 * the session token and sent as "trace" and "imprint". encryptRequest builds a multipart or a JSON
 * body depending on the original body type, and decryptResponse reads the same tag off the
 * response's request to undo the payload. Untagged traffic passes through unchanged.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.util.Base64
import co.belrabex.hyperkyc.data.network.models.EncryptedTempFile
import co.belrabex.hyperlogger.HyperLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher

internal class CryptoManager(private val session: FeatureConfig) {

  companion object {
    private const val LENGTH_DIAGNOSTIC_HEADER = "x-hv-length-diagnosis"

    fun decryptResponse(response: Response): Response {
      debugLog(CryptoManager::class.java, "14733b9d1c9d6919c5506f4b2a3e275ed25734e3b6c7d292a70fa0e88550478e")

      // A response is only decrypted when its request carried a CryptoContext, the same tag
      // encryptRequest reads.
      val cryptoContext = response.request.tag(CryptoContext::class.java) ?: return response
      // peekBody leaves the original body readable, so the untouched response can still be
      // returned when the body is not JSON or has no "payload" field.
      val peekedBody = response.peekBody(Long.MAX_VALUE)
      val bodyString = try {
        JSONObject(peekedBody.string())
      } catch (e: Throwable) {
        null
      } ?: return response
      if (!bodyString.has("payload")) {
        return response
      }

      // The key and IV come from the request's context, so decryption uses the same key material
      // the request was encrypted with.
      val keySpec = CryptoUtils.AesEncryptor(cryptoContext)
      val encryptedPayload = Base64.decode(bodyString.getString("payload"), Base64.NO_WRAP)
      val decryptedPayload = keySpec.createCipher(Cipher.DECRYPT_MODE).doFinal(encryptedPayload).decodeToString()

      return response.newBuilder()
        .body(decryptedPayload.toResponseBody("application/json".toMediaType()))
        .build()
    }
  }

  fun encryptRequest(request: Request): Request {
    debugLog(CryptoManager::class.java, "c9885db83d0301ca773dd850fa39cce50c295331fd3d691f03b719348c3af74a")

    // Untagged requests are returned as they are, with no body change and no key-version header.
    val cryptoContext = request.tag(CryptoContext::class.java) ?: return request

    return if (request.body is MultipartBody) {
      debugLog(CryptoManager::class.java, "226efeea971a7a96e6692e9b806aeebe4fb2a5219bfd09069b5796d00a3ad33d")

      val aesKeySpec = CryptoUtils.AesEncryptor(cryptoContext)
      val rsaKeySpec = CryptoUtils.RsaEncryptor(session.sessionToken)

      // The plaintext sent is the context's requestBody, not the original body; from the original
      // multipart body only file parts are carried over.
      val payloadPlainText = cryptoContext.requestBody.toString()
      val payloadPlainTextBytes = payloadPlainText.toByteArray()

      val imagePart = mutableMapOf<String, FilePartResult>()
      (request.body as MultipartBody).parts.forEach { part ->
        val name = part.headers?.get("Content-Disposition")
          ?.substringAfter("name=\"")
          ?.substringBefore("\"") ?: ""
        val imageEncFileName = MultipartPartUtils.extractFileName(part)
        // Parts without a file name are dropped; only file parts are re-encrypted and placed in
        // the new body.
        if (imageEncFileName != null) {
          val imageLength = part.body.contentLength()
          val partBuffer = Buffer()
          part.body.writeTo(partBuffer)
          val byteStream = partBuffer.inputStream()
          // Each file gets a fresh cipher, but with the same key and IV as the payload.
          val cipher = aesKeySpec.createCipher(Cipher.ENCRYPT_MODE)
          val encryptedBuffer = ByteArrayOutputStream()
          val buffer = ByteArray(8192) // 8KB buffer
          var bytesRead: Int
          // The part is streamed through the cipher in 8 KB chunks. update may return null when
          // the input is too short to produce a block, so only non-null output is written, and
          // doFinal then flushes the rest.
          while (byteStream.read(buffer).also { bytesRead = it } != -1) {
            cipher.update(buffer, 0, bytesRead)?.let { encryptedBuffer.write(it) }
          }
          encryptedBuffer.write(cipher.doFinal())
          val encryptedByteArray = encryptedBuffer.toByteArray()
          val encryptedByteStream = ByteArrayInputStream(encryptedByteArray)
          val encryptedTempFile = EncryptedTempFile(encryptedByteStream, length = encryptedByteArray.size.toLong())
          val filePart = MultipartBody.Part.createFormData(
            name,
            imageEncFileName,
            EncryptedFileRequestBody(encryptedTempFile),
          )
          // Three sizes are kept per file for the diagnostic header: the original content length,
          // the encrypted length and the length of the whole multipart part.
          val multipartPayloadLength = MultipartPartUtils.partLength(filePart)
          imagePart[name] = FilePartResult(
            filePart,
            DataLengths(imageLength, encryptedTempFile.length, multipartPayloadLength),
          )
        }
      }

      // The payload ciphertext comes back as a String, and its character count is the encrypted
      // length reported in the header.
      val encRequestBodyString = aesKeySpec.encrypt(payloadPlainText)
      val encPayloadLength = encRequestBodyString.length.toLong()
      val requestBody = MultipartBody.Part.createFormData("payload", encRequestBodyString)
      val multipartPayloadContentLength = MultipartPartUtils.partLength(requestBody)

      // The IV is Base64-encoded before RSA encryption, while the AES key is RSA-encrypted as raw
      // bytes.
      val imprintString = Base64.encodeToString(cryptoContext.iv, Base64.NO_WRAP)
      val rsaImprintCode = rsaKeySpec.encrypt(imprintString)
      val imprint = MultipartBody.Part.createFormData("imprint", rsaImprintCode)

      val rsaTraceCode = rsaKeySpec.encrypt(cryptoContext.aesKey.encoded)
      val trace = MultipartBody.Part.createFormData("trace", rsaTraceCode)
      val imprintContentLength = rsaImprintCode.length.toLong()
      val traceContentLength = rsaTraceCode.length.toLong()
      // The diagnostic header is only built when a file part named "image" exists; "video" and
      // "frames" entries are added only if those parts exist too. The result looks like
      // {"trace":t,"imprint":i,"files":{"payload":p,"image":m},…}.
      val headerForLengthDiagnosing = imagePart["image"]?.dataLengths?.let { imgDataLengths ->
        val vidDataLengths = imagePart["video"]?.dataLengths
        val framesDataLengths = imagePart["frames"]?.dataLengths
        val filesMap = mutableMapOf<String, Any>()
        val encFilesMap = mutableMapOf<String, Any>()
        val multipartFilesMap = mutableMapOf<String, Any>()

        filesMap["payload"] = payloadPlainTextBytes.size.toLong()
        encFilesMap["payload"] = encPayloadLength
        multipartFilesMap["payload"] = multipartPayloadContentLength

        filesMap["image"] = imgDataLengths.length
        encFilesMap["image"] = imgDataLengths.encryptedLength
        multipartFilesMap["image"] = imgDataLengths.multipartPayloadContentLength

        if (vidDataLengths != null) {
          filesMap["video"] = vidDataLengths.length
          encFilesMap["video"] = vidDataLengths.encryptedLength
          multipartFilesMap["video"] = vidDataLengths.multipartPayloadContentLength
        }

        if (framesDataLengths != null) {
          filesMap["frames"] = framesDataLengths.length
          encFilesMap["frames"] = framesDataLengths.encryptedLength
          multipartFilesMap["frames"] = framesDataLengths.multipartPayloadContentLength
        }

        val imprintTraceDataMap = mapOf(
          "trace" to traceContentLength,
          "imprint" to imprintContentLength,
          "files" to filesMap,
          "encryptedFiles" to encFilesMap,
          "multipartFiles" to multipartFilesMap,
        )
        return@let JSONObject(imprintTraceDataMap).toString()
      }
      // Parts go in this order: encrypted files, then payload, imprint and trace. The key-version
      // header carries session.userId, or an empty string when it is null.
      val builder = request.newBuilder()
        .method(request.method, MultipartBody.Builder().setType(MultipartBody.FORM).apply {
          imagePart.forEach { (_, v) -> addPart(v.part) }
          addPart(requestBody)
          addPart(imprint)
          addPart(trace)
        }.build())
        .addHeader("key-version", session.userId ?: "")
      if (headerForLengthDiagnosing != null) {
        builder.addHeader(LENGTH_DIAGNOSTIC_HEADER, headerForLengthDiagnosing)
        debugLog(
          builder.javaClass,
          "06431b5fbe535923bef3327cbd7ca8ac0b74b4349c5d1d90eeb40764d5f42e84$headerForLengthDiagnosing",
        )
      }
      builder.build()
    } else {
      // Non-multipart requests get a JSON body with the same three fields as strings, built from
      // the context's requestBody instead of the original body.
      val aesKeySpec = CryptoUtils.AesEncryptor(cryptoContext)
      val rsaKeySpec = CryptoUtils.RsaEncryptor(session.sessionToken)

      val body = JSONObject().apply {
        put("payload", aesKeySpec.encrypt(cryptoContext.requestBody.toString()))
        put("trace", rsaKeySpec.encrypt(cryptoContext.aesKey.encoded))
        put("imprint", rsaKeySpec.encrypt(Base64.encodeToString(cryptoContext.iv, Base64.NO_WRAP)))
      }

      request.newBuilder()
        .method(request.method, body.toString().toRequestBody("application/json".toMediaType()))
        .addHeader("key-version", session.userId ?: "")
        .build()
    }
  }
}

/**
 * The message, prefixed with the resolved caller tag, goes to MessageLogUtil at DEBUG level. The
 * remaining steps depend on two feature flags and only resolve the tag again without writing it
 * anywhere.
 */
private fun debugLog(fallbackClass: Class<*>, message: String) {
  val level = HyperLogger.Level.DEBUG
  val logger = HyperLogger.getInstance()
  val builder = StringBuilder()
  MessageLogUtil.logMessage(builder, callerTag(fallbackClass), " - $message ", logger, level)
  if (!FeatureFlags.lazyFalse) {
    // The package name is read through a reflective call. Any failure gives an empty string, which
    // fails the contains check below.
    val packageName = runCatching {
      (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application)
        .packageName
    }.getOrDefault("")
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
      // The tag is resolved here, but nothing is written to logcat.
      callerTag(fallbackClass)
    }
  }
}

private fun callerTag(fallbackClass: Class<*>): String {
  // The tag is the simple class name from a stack frame, falling back to the given class's
  // canonical name and then to "N/A".
  var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
    ?: fallbackClass.canonicalName ?: "N/A"
  val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
  // Any anonymous-class parts matched by the pattern are removed from the tag.
  if (matcher.find()) {
    tag = matcher.replaceAll("")
  }
  // Tags longer than 23 characters are cut below API 26.
  if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
    tag = tag.substring(0, 23)
  }
  return tag
}
