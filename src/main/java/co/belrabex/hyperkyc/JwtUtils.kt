/*
 * Reads one named claim from a JWT's payload segment, returning null whenever splitting, decoding,
 * parsing or lookup fails.
 */
package co.belrabex.hyperkyc

import android.util.Base64
import org.json.JSONObject

internal fun String.extractClaim(accessTokenPart: ParamKey<*>): Any? = runCatching {
    val payload = Base64.decode(split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    JSONObject(String(payload, Charsets.UTF_8)).get(accessTokenPart.name)
}.getOrNull()
