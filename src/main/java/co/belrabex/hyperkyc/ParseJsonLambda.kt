package co.belrabex.hyperkyc

import org.json.JSONObject

/**
 * Maps a JSONObject through keysToString; callers receive the result as a String.
 */
internal object ParseJsonLambda : (JSONObject) -> String {
    override fun invoke(json: JSONObject): String =
        json.keysToString()
}
