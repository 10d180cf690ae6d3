package co.belrabex.hyperkyc

import org.json.JSONObject

/**
 * Maps a JSONObject through keysToString; callers receive the result as Any?.
 */
internal object ParseJsonLambda : (JSONObject) -> Any? {
    override fun invoke(json: JSONObject): Any? =
        json.keysToString()
}
