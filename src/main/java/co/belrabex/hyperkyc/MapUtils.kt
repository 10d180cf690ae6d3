/*
 * Extension helpers that copy maps while discarding entries whose value is null.
 */
package co.belrabex.hyperkyc

fun Map<String, String?>.dropNullValues(): Map<String, String> =
    buildMap {
        for ((key, value) in this@dropNullValues) {
            if (value != null) put(key, value)
        }
    }

/**
 * Recurses into nested map values so nulls vanish at every depth, while other values are kept as
 * is.
 */
fun Map<String, Any?>.toNestedMap(): Map<String, Any?> =
    buildMap {
        for ((key, value) in this@toNestedMap) {
            when (value) {
                null -> {
                    // skipping null values
                }
                is Map<*, *> -> {
                    // Nested maps are assumed to have String keys, and the cast is unchecked.
                    @Suppress("UNCHECKED_CAST")
                    put(key, (value as Map<String, Any?>).toNestedMap())
                }
                else -> put(key, value)
            }
        }
    }
