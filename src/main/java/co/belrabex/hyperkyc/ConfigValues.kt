package co.belrabex.hyperkyc

class ConfigValues(
    val values: Map<String, Any?>?
) {
    /**
     * Returns the configured text for [config], or its default when missing or blank.
     */
    fun getConfigValue(config: TextConfigKey): String {
        return getValueOrDefault(config.key, config.default)
    }

    fun getValueOrDefault(key: String, defaultValue: String): String {
        // A null map, a missing key, a non-String value or a blank string all fall back to
        // defaultValue.
        return when (val value = values?.get(key)) {
            is String -> value.takeIf { it.isNotBlank() } ?: defaultValue
            else -> defaultValue
        }
    }

}
