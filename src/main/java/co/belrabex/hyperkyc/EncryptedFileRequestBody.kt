/*
 * OkHttp request body that uploads an EncryptedTempFile as raw octet-stream bytes, with the file's
 * length reported as the content length.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.data.network.models.EncryptedTempFile
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class EncryptedFileRequestBody(internal val file: EncryptedTempFile) : RequestBody() {
    override fun contentType(): MediaType = "application/octet-stream".toMediaType()
    override fun contentLength(): Long = file.length
    override fun writeTo(sink: BufferedSink) {
        // use closes the file's input stream after copying, even if the copy throws; the sink's
        // stream is left open.
        file.inputStream.use { it.copyTo(sink.outputStream()) }
    }
}
