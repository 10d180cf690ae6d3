package co.belrabex.hyperkyc

import org.json.JSONObject

// Serializes the object with its keys in sorted order.
fun JSONObject.toSortedString(): String = keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
    "\"$key\":${get(key)}"
}

// Keys in sorted order, each value written by JsonObjectFormatter (strings quoted and escaped,
// nested objects sorted alike); this is the form the response signature is computed over.
fun JSONObject.keysToString(): String = keys().asSequence().sorted().joinToString(",", "{", "}", transform = JsonObjectFormatter(this))
