/*
 * Groups the plain, encrypted and multipart payload content lengths into one value.
 */
package co.belrabex.hyperkyc

data class DataLengths(
    val length: Long,
    val encryptedLength: Long,
    val multipartPayloadContentLength: Long
)
