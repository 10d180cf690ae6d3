/*
 * Formats an ARGB color int as a hex string, either #AARRGGBB or, when alphaLast is set,
 * #RRGGBBAA.
 */
package co.belrabex.hyperkyc

object ColorHexFormatter {
    fun formatColor(color: Int, alphaLast: Boolean): String {
        return if (alphaLast) {
            val alpha = color shr 24 and 0xFF
            val red = color shr 16 and 0xFF
            val green = color shr 8 and 0xFF
            val blue = color and 0xFF
            // For example, 0x80FF0000 gives alpha 0x80, red 0xFF, green 0 and blue 0, so the
            // result is #FF000080.
            String.format("#%02X%02X%02X%02X", red, green, blue, alpha)
        } else {
            // The 32-bit value is printed unsigned, so 0x80FF0000 gives #80FF0000.
            String.format("#%08X", color)
        }
    }
}
