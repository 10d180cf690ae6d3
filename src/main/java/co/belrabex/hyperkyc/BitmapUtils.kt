/*
 * Rotates bitmaps and writes them as JPEG files on the IO dispatcher. saveBitmap turns a portrait
 * bitmap by the configured angle, compresses it at the configured quality and returns the written
 * file's path.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun Bitmap.rotateBitmap(degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, true)
}

suspend fun Bitmap.saveBitmap(currentOptions: CaptureOptions,
                              saveDirectory: File,
                              tempSaveFilePath: String): Any? {
    return withContext(Dispatchers.IO) {
        if (!saveDirectory.exists() && !saveDirectory.mkdirs()) {
            throw Exception("couldn't save file")
        }

        val filePath = "${saveDirectory.path}/${tempSaveFilePath}.jpeg"

        val file = File(filePath)
        // createNewFile returns false when the file already exists, so reusing a temporary name
        // throws instead of overwriting the file.
        if (!file.createNewFile()) {
            throw Exception("couldn't save file")
        }

        // A bitmap taller than it is wide is rotated by the options' angle, or by the class
        // default when that is null; landscape bitmaps are written unchanged.
        if (this@saveBitmap.height > this@saveBitmap.width) {
            val angleForIncorrectlyRotatedCamera =
                (currentOptions.angleFoIncorrect ?: CaptureOptions.ANGLE_FO_INCORRECT)
            rotateBitmap(angleForIncorrectlyRotatedCamera)
        } else {
            this@saveBitmap
        }.let { bitmap ->
            file.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, currentOptions.compressionQuality.quality, stream)
            }
        }
        return@withContext filePath
    }
}
