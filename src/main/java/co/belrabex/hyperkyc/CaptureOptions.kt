package co.belrabex.hyperkyc

/**
 * How a captured image is written: the JPEG quality and the turn applied to a portrait image
 * ([angleFoIncorrect], none unless set).
 */
data class CaptureOptions(
    val angleFoIncorrect: Float? = null,
    val compressionQuality: CompressionQuality = CompressionQuality(),
) {
    data class CompressionQuality(val quality: Int = 90)

    companion object {
        const val ANGLE_FO_INCORRECT = 0f
    }
}

/** Writes [bitmap] as a JPEG into [dir]/[subFolder] and returns the file. */
internal suspend fun writeBitmapToDisk(bitmap: android.graphics.Bitmap, opts: CaptureOptions, dir: java.io.File, subFolder: String): java.io.File =
    java.io.File(bitmap.saveBitmap(opts, java.io.File(dir, subFolder), "${subFolder}_${System.currentTimeMillis()}") as String)
