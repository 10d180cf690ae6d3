package co.belrabex.hyperkyc

import kotlin.text.substringAfter
import kotlin.text.substringBefore
import okhttp3.MultipartBody
import okio.Buffer

internal object MultipartPartUtils {

    /**
     * Computes an approximate byte length for a single multipart part.
     *
     * Algorithm:
     * 1. Body bytes — use contentLength() if known, else measure by writing to a temporary buffer.
     * 2. Headers overhead — add headerName.length + headerValue.length + 4 bytes per distinct header
     *    name, using the last value for that name (2 for ": " after name, 2 for "\r\n" after value).
     * 3. CRLF trailer — add 2 bytes for the "\r\n" that follows each part's headers+body before
     *    the next boundary marker.
     *
     * Note: the multipart boundary strings are NOT included here.
     */
    fun partLength(part: MultipartBody.Part): Long {
        val body = part.body
        val knownLength = body.contentLength()
        // OkHttp reports -1 when the body length is unknown.
        val bodyBytes = if (knownLength != -1L) {
            knownLength
        } else {
            // Fallback: measure by writing body into a temporary buffer
            val tmp = Buffer()
            // Buffers the whole body in memory just to count its bytes.
            body.writeTo(tmp)
            tmp.size
        }

        var headerOverhead = 0L
        part.headers?.let { headers ->
            for (name in headers.names()) {
                // names() holds each name once and headers[name] gives its last value. Example:
                // "Content-Type" (12) + "text/plain" (10) + 4 = 26.
                headerOverhead += name.length + (headers[name] ?: "").length + 4L // ": " and "\r\n"
            }
        }

        // Example: a 100-byte body with that one header gives 100 + 26 + 2 = 128.
        return bodyBytes + headerOverhead + 2L // +2 for trailing "\r\n" after part body
    }

    /**
     * Extracts the filename from a multipart part's Content-Disposition header.
     */
    fun extractFileName(part: MultipartBody.Part): String? {
        // Null when the header is missing, has no filename, has an unquoted filename or has an
        // empty quoted name.
        val disposition = part.headers?.get("Content-Disposition") ?: return null
        if (!disposition.contains("filename=")) return null
        return disposition
            .substringAfter("filename=\"", "")
            .substringBefore("\"", "")
            .takeIf { it.isNotEmpty() }
    }
}
