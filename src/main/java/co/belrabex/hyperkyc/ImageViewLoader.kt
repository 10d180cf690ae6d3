/*
 * Loads an image from a URL into a bitmap for a view group through Coil, after logging a debug
 * line tagged with the caller's class. The request is queued on Coil's shared loader with the
 * view's context, and the outcome arrives later through onLoaded or onFailed via CoilBitmapTarget,
 * not on return.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import co.belrabex.hyperlogger.HyperLogger
import coil.Coil
import coil.request.ImageRequest
import java.util.Objects

object ImageViewLoader {
    fun ViewGroup.loadImageInto(
        url: String,
        onFailed: () -> Unit = {},
        onLoaded: (Bitmap?) -> Unit
    ) {
        // Debug log tagged with the calling class name
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag falls back from the first stack frame's simple class name to this view's
        // canonical name, which is null for anonymous classes, and then to N/A; any match of
        // ClassNamePatterns.anonymousClass is then removed.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: this.javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags were limited to 23 characters before API 26, so a 30-character tag on API 25
        // keeps its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder.append(tag).append(" - "),
            "${this}850863c922802a7445f1ebc00b07521dbe34a5a1de64cc30360bfdc765deaee2$url",
            " ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var systemTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: this.javaClass.canonicalName
                    ?: "N/A"
                val systemMatcher = ClassNamePatterns.anonymousClass.matcher(systemTag)
                if (systemMatcher.find()) {
                    systemTag = systemMatcher.replaceAll("")
                }
                if (systemTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    systemTag = systemTag.substring(0, 23)
                }
                Objects.toString(this)
            }
        }
        // onFailed defaults to a no-op, so a failed load is silent unless the caller passes a
        // handler.
        ImageRequest.Builder(context)
            .data(url)
            .target(CoilBitmapTarget(onFailed, onLoaded))
            .build()
            .let { request -> Coil.imageLoader(context).enqueue(request) }
    }
}
