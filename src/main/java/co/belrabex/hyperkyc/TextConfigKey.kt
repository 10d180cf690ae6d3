package co.belrabex.hyperkyc

/**
 * A type safe model class to handle [Config] keys and their subsequent default values
 *
 * @property key The [Config] key
 * @property default The default value to use in case the key value is not found
 */
data class TextConfigKey(val key: String, val default: String)
