package co.belrabex.hyperkyc

import org.json.JSONObject

// Serializes the object with its keys in sorted order.
fun JSONObject.toSortedString(): String = keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
    val value = get(key)
    "\"$key\":${if (value is String) JSONObject.quote(value) else value}"
}

// Keys in sorted order, each value written by JsonObjectFormatter (strings quoted and escaped,
// nested objects sorted alike); this is the form the response signature is computed over.
fun JSONObject.keysToString(): String = keys().asSequence().sorted().joinToString(",", "{", "}", transform = JsonObjectFormatter(this))
