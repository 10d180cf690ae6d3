package co.belrabex.hyperkyc.data.network.models

import java.io.InputStream

/**
 * Encrypted bytes of one file part and their length, streamed by EncryptedFileRequestBody.
 */
class EncryptedTempFile(val inputStream: InputStream, val length: Long)
