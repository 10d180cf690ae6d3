/*
 * Measures a parameter map as the character length of its Gson JSON serialization.
 */
package co.belrabex.hyperkyc

import com.google.gson.Gson

internal class JsonLengthFunction(
    private val gson: Gson
) : (Map<String, Any?>) -> Int {
    override fun invoke(params: Map<String, Any?>): Int {
        return gson.toJson(params).length
    }
}
