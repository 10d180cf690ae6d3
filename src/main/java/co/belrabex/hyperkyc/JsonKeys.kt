package co.belrabex.hyperkyc

import org.json.JSONObject

// Serializes the object with its keys in sorted order.
fun JSONObject.toSortedString(): String = keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
    "\"$key\":${get(key)}"
}
