/*
 * Writes the bitmap into an FD subfolder of the app's files directory and returns the resulting
 * File.
 */
package co.belrabex.hyperkyc

import android.graphics.Bitmap
import java.io.File

internal suspend fun saveImageTask(reqId: String, capture: Bitmap, opts: CaptureOptions): File {
    val uploadDir = AppContext.appCtx.filesDir
    return writeBitmapToDisk(capture, opts, uploadDir, subFolder = "FD")
}
