package co.belrabex.hyperkyc

import java.util.regex.Pattern

/**
 * Tag cleanup for log lines: matches the anonymous-class suffixes (such as `$1` or `$1$2`) at the end
 * of a simple class name, so `matcher(tag).replaceAll("")` leaves the enclosing class's name.
 */
object ClassNamePatterns {
    val anonymousClass: Pattern = Pattern.compile("(\\$\\d+)+$")
}
