/*
 * Wraps an ML Kit barcode scanner for the given formats, runs scanning work on the IO dispatcher,
 * turns a detected barcode into text, and releases the scanner on close. The scanner is built
 * lazily from the formats passed in. extractValue tries the raw value first, then the display
 * value, then a UTF-8 decode of the raw bytes. When that decode fails it logs the error and
 * reports it to analytics once per distinct byte content. Those contents are tracked in a
 * synchronized hash set that close() empties.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.common.Barcode
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BarcodeDecoder(
    @Barcode.BarcodeFormat vararg formats: Int,
) : Closeable {

    /**
     * With no arguments, the decoder scans only QR codes.
     */
    constructor() : this(Barcode.FORMAT_QR_CODE)

    /**
     * Kotlin's lazy(initializer) is synchronized by default, so concurrent first access still
     * makes a single scanner from the factory.
     */
    private val _scanner: Lazy<BarcodeScanner> = lazy(BarcodeScannerFactory(barcodeFormats = formats))
    /**
     * Exposes the Lazy wrapper rather than the scanner, so reading this property does not itself
     * create the scanner.
     */
    val scanner: Lazy<BarcodeScanner> get() = _scanner
    /**
     * Content hashes of raw byte arrays whose decode failed. It is synchronized because
     * extractValue may run on several IO threads at once. Two different arrays with the same hash
     * count as one entry.
     */
    private val scannedHashes: MutableSet<Int> = Collections.synchronizedSet(HashSet())

    /**
     * Runs the check on an IO thread, handing it the coroutine scope and this decoder, and returns
     * its Boolean result.
     */
    suspend fun decodeAsync(): Boolean = withContext(Dispatchers.IO) { BarcodeScannerCheck(this, this@BarcodeDecoder).check() }

    suspend fun decodeFrameAsync(cameraFrame: CameraFrame): BarcodeResult? {
        // The frame scan runs on an IO thread, and the call may return null instead of a result.
        return withContext(Dispatchers.IO) { with(BarcodeScanCoroutine(cameraFrame, this@BarcodeDecoder)) { scan() } }
    }

    /**
     * Returns the first non-empty source in order. For example, if rawValue is "" and displayValue
     * is "ABC", the result is "ABC". It is null when all three sources are null or empty, or when
     * the bytes are not valid UTF-8.
     */
    fun extractValue(barcode: Barcode): String? {
        val rawValue: String? = barcode.rawValue
        if (!rawValue.isNullOrEmpty()) {
            return rawValue
        }

        val displayValue: String? = barcode.displayValue
        if (!displayValue.isNullOrEmpty()) {
            return displayValue
        }

        val rawBytes: ByteArray? = barcode.rawBytes
        return if (rawBytes != null && rawBytes.isNotEmpty()) {
            runCatching {
                // newDecoder() reports malformed input rather than replacing it. So bytes such as
                // a lone 0xFF throw CharacterCodingException and lead to the failure path below,
                // where the result becomes null.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(rawBytes)).toString()
            }
                .onFailure { throwable ->
                    val level: Level = Level.ERROR
                    val logger: HyperLogger = HyperLogger.getInstance()
                    val builder = StringBuilder()
                    // The log tag is the simple class name of the first stack frame, falling back
                    // to this class's canonical name and then "N/A".
                    var tag: String = StackTraces.firstStackTraceElement("getStackTrace(...)")
                        ?.className
                        ?.substringAfterLast('.')
                        ?: BarcodeDecoder::class.java.canonicalName
                        ?: "N/A"
                    // Removes whatever ClassNamePatterns.anonymousClass matches from the tag.
                    val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
                    if (tagMatcher.find()) {
                        tag = tagMatcher.replaceAll("")
                    }
                    // Below API 26 Android caps log tags at 23 characters, so a 30-character tag
                    // keeps only its first 23.
                    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                        tag = tag.substring(0, 23)
                    }
                    // A localized message is placed on its own line after the tag text, and a
                    // missing one adds nothing.
                    val message: String = throwable.localizedMessage?.let { "\n$it" } ?: ""
                    LogUtil.logMessage(
                        builder.append(tag)
                            .append(" - 4400b39eaac803a9839567487524066cb32323ea8d7a32ceac6b25d6de856eaf "),
                        message,
                        logger,
                        level,
                    )
                    FeatureFlags.lazyFalse

                    // Reads the package name by reflection. Any failure, including a failed cast,
                    // yields an empty string, which never matches the check below.
                    val packageName: String = runCatching {
                        val application = Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication")
                            .invoke(null) as Application
                        application.packageName
                    }.getOrDefault("")

                    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                        // Tag and message are built again here but not written anywhere
                        var debugTag: String = StackTraces.firstStackTraceElement("getStackTrace(...)")
                            ?.className
                            ?.substringAfterLast('.')
                            ?: BarcodeDecoder::class.java.canonicalName
                            ?: "N/A"
                        val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                        if (debugMatcher.find()) {
                            debugTag = debugMatcher.replaceAll("")
                        }
                        if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                            debugTag.substring(0, 23)
                        }
                        throwable.localizedMessage?.let { "\n$it" }
                    }

                    // contentHashCode depends only on the bytes, so equal content in separate
                    // arrays gives the same hash.
                    val rawBytesHash: Int = rawBytes.contentHashCode()
                    // add returns false for a hash already present, so a repeated failure on the
                    // same content sends no further event until close() clears the set.
                    if (scannedHashes.add(rawBytesHash)) {
                        val exceptionType: String = throwable::class.java.name
                        val exceptionMessage: String = throwable.message.orEmpty()
                        analyticsEvent(
                            "Barcode scanner - Raw Bytes Decode Failed",
                            mutableMapOf(
                                "errorMessage" to exceptionMessage,
                                "errorType" to exceptionType,
                                "barcodeHash" to rawBytesHash,
                            ),
                        )
                    }
                }
                .getOrNull()
        } else {
            // No raw bytes, or an empty array, gives null without any logging.
            null
        }
    }

    /**
     * Errors from closing the scanner are logged here and not rethrown to the caller.
     */
    override fun close() {
        runCatching { _scanner.value.close() }.onFailure { throwable ->
            val level: Level = Level.ERROR
            val logger: HyperLogger = HyperLogger.getInstance()
            val builder = StringBuilder()
            var tag: String = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className
                ?.substringAfterLast('.')
                ?: BarcodeDecoder::class.java.canonicalName
                ?: "N/A"
            val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (tagMatcher.find()) {
                tag = tagMatcher.replaceAll("")
            }
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag = tag.substring(0, 23)
            }
            val message: String = throwable.localizedMessage?.let { "\n$it" } ?: ""
            LogUtil.logMessage(
                builder.append(tag)
                    .append(" - c71dad92f2b3fba429ec9558741ce8dc4fe5c229ee4c69e1532a446227e513d2 "),
                message,
                logger,
                level,
            )
            FeatureFlags.lazyFalse

            val packageName: String = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")

            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are built again here but not written anywhere
                var debugTag: String = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className
                    ?.substringAfterLast('.')
                    ?: BarcodeDecoder::class.java.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
                throwable.localizedMessage?.let { "\n$it" }
            }
        }
        // Runs whether or not closing the scanner failed, so failures seen after close are
        // reported again.
        scannedHashes.clear()
    }
}

/** Sends a barcode analytics event. */
private fun analyticsEvent(eventName: String, properties: MutableMap<String, Any>) =
    HyperKycAnalytics.trackEvent(eventName, properties)
