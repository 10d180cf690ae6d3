/*
 * Renders one key of a JSONObject as a "key":value JSON fragment. Nested objects go through
 * keysToString. Arrays of objects are joined through ParseJsonLambda. A missing key gives null
 * from opt and prints as null.
 */
package co.belrabex.hyperkyc

import org.json.JSONArray
import org.json.JSONObject

class JsonObjectFormatter(private val json: JSONObject) : (String) -> String {
	override fun invoke(key: String): String {
		val sb = StringBuilder("\"$key\":")
		val value = json.opt(key)
		
		fun escape(s: String): String {
			return s.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\t", "\\t")
				.replace("\r", "\\r")
				.replace("\b", "\\b")
				.replace("\u000C", "\\f") // form feed
		}
		sb.append(
			when (value) {
				is JSONObject -> value.keysToString()
				is JSONArray -> {
					// An empty array short-circuits to "[]" before any element is read.
					if (value.length() == 0) "[]"
					else {
						val list = (0 until value.length())
							.map { value.opt(it) }
						// A single non-object element sends the whole array through JSONArray's
						// own toString.
						if (list.isNotEmpty() && list.any { it !is JSONObject }) value.toString()
						else list.filterIsInstance<JSONObject>()
							.joinToString(separator = ",", prefix = "[", postfix = "]", transform = ParseJsonLambda)
					}
				}
				is String -> "\"${escape(value)}\""
				else -> "$value"
			}
		)
		return sb.toString()
	}
}
