// Stand-in for the backend's multipart/form-data reader: splits the upload bodies that MultipartUploadApi and
// SingleFileUploadApi send (file parts "image"/"pdf"/"frames"/"video", text parts, or the encrypted
// "payload"/"imprint"/"trace" parts built by CryptoManager) into named parts.
package co.belrabex.hyperkyc.stubserver

class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

object Multipart {
    fun parse(contentType: String?, body: ByteArray): List<Part> {
        val boundary = contentType?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }
            ?.substringAfter('=')?.trim('"') ?: return emptyList()
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headerStart = start + delimiter.size
            // "--" right after the delimiter closes the body
            if (headerStart + 1 < body.size && body[headerStart] == '-'.code.toByte() && body[headerStart + 1] == '-'.code.toByte()) break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), headerStart)
            if (headerEnd < 0) break
            val next = indexOf(body, "\r\n".toByteArray() + delimiter, headerEnd + 4)
            if (next < 0) break
            val headers = String(body, headerStart, headerEnd - headerStart, Charsets.UTF_8).split("\r\n")
                .filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val disposition = headers["content-disposition"] ?: ""
            parts += Part(
                name = attribute(disposition, "name") ?: "",
                fileName = attribute(disposition, "filename"),
                contentType = headers["content-type"],
                data = body.copyOfRange(headerEnd + 4, next),
            )
            start = next + 2
        }
        return parts
    }

    /**
     * Only quoted values are read: a name=value without quotes, which multipart/form-data also
     * allows, gives null here, so the part's name becomes "".
     */
    private fun attribute(disposition: String, key: String): String? =
        Regex("""(?:^|;)\s*$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
