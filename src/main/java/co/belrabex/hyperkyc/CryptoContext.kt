package co.belrabex.hyperkyc

import javax.crypto.SecretKey
import org.json.JSONObject

/**
 * Holds the AES key and IV together with the files, request body and
 * request headers that go with them.
 */
data class CryptoContext(
    val aesKey: SecretKey,
    val iv: ByteArray,
    val files: MutableMap<String, String> = mutableMapOf(),
    var requestBody: JSONObject = JSONObject(),
    val requestHeaders: JSONObject = JSONObject()
)
