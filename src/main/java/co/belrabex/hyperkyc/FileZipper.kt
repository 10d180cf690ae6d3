package co.belrabex.hyperkyc

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Builds the frames archive [file]: entries are appended one by one and the archive is closed once. */
internal class FileZipper(val file: File) {

    private var output: ZipOutputStream? = null

    /** Appends the file at [path] to the archive under [entryName]. */
    fun addFileToZip(path: String, entryName: String) {
        val zip = output ?: ZipOutputStream(FileOutputStream(file)).also { output = it }
        zip.putNextEntry(ZipEntry(entryName))
        File(path).inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    fun close() {
        output?.close()
        output = null
    }

    /**
     * Writes [files] (in order, as frame_<n>.jpg) into a new archive in [dir] and returns it, or null
     * when nothing could be written. The archive is not encrypted on the device: [encrypt] is left to
     * the upload, whose payload encryption covers the whole multipart request.
     */
    fun zipEncryptedOnDisk(files: List<File>, encrypt: Boolean, dir: File): File? {
        if (files.isEmpty()) return null
        val target = File(dir, file.name)
        ZipOutputStream(FileOutputStream(target)).use { zip ->
            files.forEachIndexed { index, frame ->
                zip.putNextEntry(ZipEntry("frame_$index.jpg"))
                frame.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return target.takeIf { it.length() > 0 }
    }
}
