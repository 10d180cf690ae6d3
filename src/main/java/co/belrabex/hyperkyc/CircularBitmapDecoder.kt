/*
 * Decodes the image file at `path`, centre-crops it to a square and masks that square to a circle.
 * `decode` logs a debug line on entry and returns null if the file cannot be decoded. If `circle`
 * throws, it logs the error and returns the uncropped original. On success the original is
 * recycled and only the circular copy is returned. Log tags come from the `tag` extension, and
 * `packageName` reads the running app's package by reflection.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope

internal class CircularBitmapDecoder(private val path: String) {

    /**
     * `scope` is used only as the receiver of `tag`, so it may be null, in which case the tag
     * falls back to the stack trace or "N/A".
     */
    suspend fun decode(scope: CoroutineScope?): Bitmap? {
        MessageLogUtil.logMessage(
            StringBuilder(),
            scope.tag,
            " - a22353c1038a710e9c4a4a9a25d59587264ba5fbab5bea3ee9f038a484c38bfd ",
            HyperLogger.getInstance(),
            HyperLogger.Level.DEBUG,
        )

        if (!FeatureFlags.lazyFalse) {
            val pkg = packageName()
            if (FeatureFlags.lazyInverse && pkg.contains("co.belrabex")) {
                scope.tag
            }
        }
        // `decodeFile` gives null for a missing or undecodable file, and that null is passed
        // straight back to the caller.
        val original = BitmapFactory.decodeFile(path) ?: return null
        // Any exception from cropping is captured here rather than thrown, so a failed crop still
        // yields a bitmap.
        val outcome = runCatching { circle(original) }
        outcome.exceptionOrNull()?.let { e ->
            LogUtil.logMessage(
                StringBuilder().append(original.tag)
                    .append(" - 07b3f3cb30929ed959d43ff509c1dd4a3f68533892393c1ea96758dad6c37631 "),
                e.localizedMessage?.let { "\n$it" } ?: "",
                HyperLogger.getInstance(),
                HyperLogger.Level.ERROR,
            )
            // Errors go on to the console check whatever this switch says.
            FeatureFlags.lazyFalse
            val pkg = packageName()
            if (FeatureFlags.lazyInverse && pkg.contains("co.belrabex")) {
                original.tag
                e.localizedMessage?.let { "\n$it" }
            }
        }
        // On failure the original is returned without being recycled, because it is still the
        // caller's result.
        val cropped = outcome.getOrNull() ?: return original
        // Recycling is safe to do only here, since `circle` draws into a new bitmap and the
        // original is no longer referenced.
        original.recycle()
        return cropped
    }

    /**
     * Example: a 400x300 bitmap gives edge 300 and radius 150. The source rect is (50,0,350,300),
     * the middle 300 columns, and it is drawn into a 300x300 output.
     */
    private fun circle(bitmap: Bitmap): Bitmap {
        val edge = minOf(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val radius = edge / 2f
        val paint = Paint().apply { isAntiAlias = true; color = 0xFF424242.toInt() }
        // Clearing to fully transparent keeps every pixel outside the circle at alpha 0 after
        // masking.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(radius, radius, radius, paint)
        // SRC_IN keeps the bitmap's pixels only where the circle was already drawn, so the grey
        // paint colour never shows.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // A square input takes the else branch with offset 0, so the whole image is used.
        val src = if (bitmap.width > bitmap.height) {
            val offset = (bitmap.width - bitmap.height) / 2
            Rect(offset, 0, offset + bitmap.height, bitmap.height)
        } else {
            val offset = (bitmap.height - bitmap.width) / 2
            Rect(0, offset, bitmap.width, offset + bitmap.width)
        }
        val dst = Rect(0, 0, edge, edge)
        canvas.drawBitmap(bitmap, src, dst, paint)
        return output
    }

    // Log tag: the caller's simple class name, else the receiver's class name, cut to 23 chars below API 26.
    private val Any?.tag: String
        get() {
            var name = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: this?.javaClass?.canonicalName
                ?: "N/A"
            // `find` only tests for a match; `replaceAll` then removes every match, not just the
            // first.
            val matcher = ClassNamePatterns.anonymousClass.matcher(name)
            if (matcher.find()) {
                name = matcher.replaceAll("")
            }
            // Example: a 30-character name on API 25 becomes its first 23 characters, while on API
            // 26 it stays whole.
            return if (name.length > 23 && Build.VERSION.SDK_INT < 26) name.substring(0, 23) else name
        }

    /**
     * Any failure in the reflective `AppGlobals` lookup or the cast returns the default value
     * instead of throwing.
     */
    private fun packageName(): String =
        runCatching {
            (Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication").invoke(null) as Application)
                .packageName
        }.getOrDefault("")
}
