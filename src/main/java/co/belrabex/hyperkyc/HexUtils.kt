/*
 * Holds an uppercase hexadecimal digit table as a private character array.
 */
package co.belrabex.hyperkyc

object HexUtils {
    private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()
}
