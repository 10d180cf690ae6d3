/*
 * Renders a URL as an underlined dark-blue link in the face consent view's text and, on tap, opens
 * it with an ACTION_VIEW intent through the view's context. Each tap is logged at debug level with
 * the URL. A failed launch is caught and logged at error level with the exception message, so the
 * click handler does not crash. Log tags come from the first stack trace element's simple class
 * name, falling back to this class's canonical name and then to "N/A".
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import co.belrabex.hyperkyc.ui.face.views.FaceConsentView
import co.belrabex.hyperlogger.HyperLogger

/**
 * url is passed to Uri.parse unchanged; host supplies the context used both to start the intent
 * and to resolve the link color.
 */
internal class UrlClickableSpan(private val url: String, private val host: FaceConsentView) : ClickableSpan() {

    override fun onClick(widget: View) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: UrlClickableSpan::class.java.canonicalName ?: "N/A"
        // Matches of the anonymous-class pattern are removed from the tag before it is used.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android before API 26 limits log tags to 23 characters, so a longer tag keeps only its
        // first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // A null concatenation result becomes the literal "null ", so the logger always gets a
        // string.
        val message = StringConcatUtil.concat("4a7fe2729d244b36b9f6ea65c2e8398ef90cf151c460ed2d0b283bdedc6ed24e", url) ?: "null "
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message, " ", logger, level)
        // Local logging also requires the flag and a host package containing "co.belrabex". A
        // failed reflection lookup yields "", which fails that check.
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host application, looked up by reflection
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: UrlClickableSpan::class.java.canonicalName ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag.substring(0, 23)
                }
                StringBuilder("4a7fe2729d244b36b9f6ea65c2e8398ef90cf151c460ed2d0b283bdedc6ed24e").append(url)
            }
        }
        try {
            // Uri.parse does not validate the URL; a URL with no handling activity surfaces as an
            // ActivityNotFoundException from startActivity, which the catch below absorbs.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            host.binding.layout.context.startActivity(intent) // Open in browser
        } catch (e: Exception) {
            // The error path repeats the same tag derivation at ERROR level; a null e.message is
            // rendered as "null" by the string template.
            val errorLevel = HyperLogger.Level.ERROR
            val errorLogger = HyperLogger.getInstance()
            val errorBuilder = StringBuilder()
            var errorTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: UrlClickableSpan::class.java.canonicalName ?: "N/A"
            val errorMatcher = ClassNamePatterns.anonymousClass.matcher(errorTag)
            if (errorMatcher.find()) {
                errorTag = errorMatcher.replaceAll("")
            }
            if (errorTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                errorTag = errorTag.substring(0, 23)
            }
            val errorMessage = "8ce3a47f77a2007d42a8ae7601513b33f4963be36994f93aaf9b2e7d7b5a88d6${e.message}"
            MessageLogUtil.logMessage(errorBuilder.append(errorTag).append(" - "), errorMessage, " ", errorLogger, errorLevel)
            FeatureFlags.lazyFalse
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var localTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: UrlClickableSpan::class.java.canonicalName ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag.substring(0, 23)
                }
                StringBuilder("8ce3a47f77a2007d42a8ae7601513b33f4963be36994f93aaf9b2e7d7b5a88d6").append(e.message)
            }
        }
    }

    /**
     * super sets the paint's default link color and underline; the color is then replaced with
     * holo_blue_dark, resolved from the host's context.
     */
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = ContextCompat.getColor(host.binding.layout.context, android.R.color.holo_blue_dark) // Set link color
        ds.isUnderlineText = true // Underline the link
    }
}
