/*
 * Checks whether the barcode scanner works by running a blank 480x640 bitmap through it and
 * blocking until the task finishes. It returns true on success and false on any throwable. Both
 * outcomes are logged through HyperLogger under a tag built from the call stack, and the bitmap is
 * recycled in every case.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.core.graphics.createBitmap
import co.belrabex.hyperlogger.HyperLogger
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.CoroutineScope

internal class BarcodeScannerCheck(
    private val scope: CoroutineScope?,
    private val scannerHolder: BarcodeDecoder,
) {

    /**
     * Tasks.await blocks the calling thread until scanning completes; the blank image only has to
     * be processed without throwing, and any detected barcodes are ignored.
     */
    suspend fun check(): Boolean {
        val bitmap = createBitmap(480, 640)

        return try {
            val inputImg = InputImage.fromBitmap(bitmap, 0)
            val scanner = scannerHolder.scanner.value
            val task = scanner.process(inputImg)
            Tasks.await(task)
            HyperLogger.instance.log(
                HyperLogger.Level.DEBUG,
                logTag() + " - 156f32ad753ad7e027c98726ecf07fa64c46c034aa64e8f524d8ca5791593a68 "
            )
            if (!FeatureFlags.lazyFalse) {
                val packageName = hostPackageName()
                if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                    // The tag is still built here although nothing is logged locally
                    logTag()
                }
            }
            true
        } catch (e: Throwable) {
            // NoClassDefFoundError gets its own message, which separates a class that failed to
            // load at runtime from every other failure.
            val description = if (e is NoClassDefFoundError) {
                " - 7beb7488f0dbc13bc3e96bf0d384df4af77cc0644b19174ff9941b213bc40202 "
            } else {
                " - 0d8196a25375fbb85e4651a531036317a411e03e76dcbc70b206519ae720e9ed "
            }

            HyperLogger.instance.log(
                HyperLogger.Level.ERROR,
                logTag() + description + (e.localizedMessage?.let { "\n$it" } ?: "")
            )
            FeatureFlags.lazyFalse
            val packageName = hostPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag and message are still built here although nothing is logged locally
                logTag()
                e.localizedMessage?.let { "\n$it" }
            }
            false
        } finally {
            // Recycling in finally frees the bitmap's pixels on both the success and the failure
            // path.
            bitmap.recycle()
        }
    }

    // Simple name of the calling class without anonymous suffixes, cut to 23 characters before API 26
    private fun logTag(): String {
        // The first stack frame belongs to the method where the Throwable is created, so this
        // yields this class's simple name; the scope's class name and then "N/A" are fallbacks.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: scope?.javaClass?.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Example: a 30-character tag is cut to its first 23 characters on API 25 but kept whole
        // on API 26.
        return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    }

    // Package name of the host application, read through reflection; empty if unavailable
    private fun hostPackageName(): String = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
            .invoke(null) as Application).packageName
    }.getOrDefault("")
}
