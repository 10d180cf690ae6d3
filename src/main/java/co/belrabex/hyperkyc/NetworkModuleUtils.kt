package co.belrabex.hyperkyc

import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale

/** File facts the analytics events report for captured images and videos. */
internal object NetworkModuleUtils {

    /** MIME type from the file name's extension, e.g. "a/b.jpg" -> "image/jpeg"; null if unknown. */
    fun getMimeTypeFromName(name: String): String? {
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (extension.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: when (extension) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "mp4" -> "video/mp4"
                "zip" -> "application/zip"
                else -> null
            }
    }

    /** Width and height of an image file, read from its header only; null if it is not an image. */
    fun getImageDimensions(file: File): Pair<Int, Int>? {
        if (!file.exists()) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
        return if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
    }

    /** Size as "<n> KB" with two decimals, e.g. 2048 bytes -> "2.00 KB"; null for a missing file. */
    fun formatFileSize(file: File): String? =
        if (file.exists()) "%.2f KB".format(Locale.ROOT, file.length() / 1024.0) else null
}
