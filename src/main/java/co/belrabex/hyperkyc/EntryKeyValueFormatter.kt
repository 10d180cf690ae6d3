/*
 * Joins an entry's key and value with no separator; a null value renders as "null".
 */
package co.belrabex.hyperkyc

private object EntryKeyValueFormatter : (Map.Entry<String, Any?>) -> String {
    override fun invoke(entry: Map.Entry<String, Any?>): String =
        "${entry.key}${entry.value}"
}
