package co.belrabex.hyperkyc

import java.util.LinkedHashMap

/**
 * Container for EXIF metadata attributes.
 */
data class ExifData(
    val attributes: Map<String, Any?> = LinkedHashMap()
)
