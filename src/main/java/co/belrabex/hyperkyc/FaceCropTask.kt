/*
 * Crops a detected face out of a bitmap on the Default dispatcher by handing the bitmap, EXIF
 * data, check-data builder and face to FaceCropTask2, returning its file or null.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import com.google.mlkit.vision.face.Face
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FaceCropTask(
    private val path: String,
    private val checkDataBuilder: FaceCheckDataBuilder,
    private val bitmap: Bitmap,
    private val face: Face,
    private val exif: ExifData
) {
    suspend fun run(): File? = withContext(Dispatchers.Default) {
        FaceCropTask2(bitmap, exif, checkDataBuilder, face).run(this)
    }
}
