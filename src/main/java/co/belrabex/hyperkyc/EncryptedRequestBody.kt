/*
 * Provides an OkHttp request body by streaming an already encrypted InputStream into the request
 * sink. The content type and length are taken as given by the caller, not computed. writeTo copies
 * the stream in 8192-byte chunks, closes it, then logs the byte count at debug level. The first
 * writeTo consumes and closes the stream, so each instance serves one write.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class EncryptedRequestBody(
    private val encryptedStream: InputStream,
    private val contentType: MediaType,
    private val contentLength: Long
) : RequestBody() {
    override fun contentType(): MediaType = contentType
    /**
     * Returned as passed in; writeTo does not compare it with the bytes it writes.
     */
    override fun contentLength(): Long = contentLength
    override fun writeTo(sink: BufferedSink) {
        // use closes the stream even when a read or write throws; the exception still propagates.
        encryptedStream.use { input ->
            val buffer = ByteArray(8192)
            var totalBytesRead = 0L
            var bytesRead: Int
            // read returns -1 at end of stream, and every other count is written as-is; a
            // 20000-byte stream is written as 8192, 8192, then 3616 bytes.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                sink.write(buffer, 0, bytesRead)
                // The running total is a Long, so bodies over 2 GB do not overflow it.
                totalBytesRead += bytesRead
            }
            val level = HyperLogger.Level.DEBUG
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // The tag is built with the same steps as in BaseWebCoreFragment.onViewCreated: simple
            // class name, pattern matches removed, cut to 23 characters below API 26.
            var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
                ?: EncryptedRequestBody::class.java.canonicalName ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            // This entry is logged only after the whole stream is copied, so a failed read or
            // write skips it.
            logger.log(
                level,
                builder.append(tag).append(" - ")
                    .append("13ad167d8223b2d178c1618992b087880ece20d40724a843dbab58e6da5e1ad9$totalBytesRead")
                    .append(' ').append("").toString()
            )
            // Same flag-gated package check as in BaseWebCoreFragment; a failed reflective lookup
            // gives an empty name, which fails the contains test.
            if (!FeatureFlags.lazyFalse) {
                val packageName = runCatching {
                    val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                    (app as Application).packageName
                }.getOrDefault("")
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    // Tag and message are built here but not used further
                    var packageTag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
                        ?: EncryptedRequestBody::class.java.canonicalName ?: "N/A"
                    val packageMatcher = ClassNamePatterns.anonymousClass.matcher(packageTag)
                    if (packageMatcher.find()) {
                        packageTag = packageMatcher.replaceAll("")
                    }
                    if (packageTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        packageTag.substring(0, 23)
                    }
                    "13ad167d8223b2d178c1618992b087880ece20d40724a843dbab58e6da5e1ad9$totalBytesRead"
                }
            }
        }
    }
}
