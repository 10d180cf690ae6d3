/*
 * Groups compile-time string key names for diagnostic entries, covering client-side content
 * length, trace, imprint, plain, encrypted and multipart file lists, payload, image, video and
 * frames.
 */
package co.belrabex.hyperkyc

object DiagnosticKeys {
    const val DIAGNOSTIC_CLIENT_SIDE_CONTENT_LENGTH = "clientSideContentLength"
    const val DIAGNOSTIC_TRACE = "trace"
    const val DIAGNOSTIC_IMPRINT = "imprint"
    const val DIAGNOSTIC_FILES = "files"
    const val DIAGNOSTIC_ENCRYPTED_FILES = "encryptedFiles"
    const val DIAGNOSTIC_MULTIPART_FILES = "multipartFiles"
    const val DIAGNOSTIC_PAYLOAD = "payload"
    const val DIAGNOSTIC_IMAGE = "image"
    const val DIAGNOSTIC_VIDEO = "video"
    const val DIAGNOSTIC_FRAMES = "frames"
}
