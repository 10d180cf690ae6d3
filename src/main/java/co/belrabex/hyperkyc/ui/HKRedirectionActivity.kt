/*
 * Forwards an incoming intent's data URI to HKBrowserActivity and then closes, so this activity
 * shows no UI of its own. Before forwarding, onCreate writes a debug log line that includes the
 * saved instance state. Each member builds its log tag the same way, from the simple class name of
 * the first stack trace element, with ClassNamePatterns.anonymousClass matches removed and a
 * 23-character cap below API 26. The contentView and statusBarColor overrides log and then always
 * throw, so this activity defines neither a layout nor a bar color.
 */
package co.belrabex.hyperkyc.ui

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.HKBaseActivity
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger

internal class HKRedirectionActivity : HKBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the text after the last dot of the first stack element's class name; if that
        // is null it falls back to this class's canonical name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: HKRedirectionActivity::class.java.canonicalName
            ?: "N/A"
        // Matcher.replaceAll resets the matcher and removes every match, so find only decides
        // whether the rewrite happens.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26 Android rejects log tags longer than 23 characters; "HKRedirectionActivity"
        // has 21 and passes unchanged.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // The template appends savedInstanceState's string form, which is "null" on a fresh launch
        // with no saved state.
        val message = "c8596da604be17d655eb775c0cf016fa64155d4c800782680a4e147b7fa6c1e6$savedInstanceState"
        // Here the tag and separator go into the builder, whereas the getters pass an empty
        // builder and start the message with the separator.
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message, " ", logger, level)
        // The block below runs only when FeatureFlags.lazyFalse is false.
        if (!FeatureFlags.lazyFalse) {
            // Logcat path, only taken when the host package is a co.belrabex one
            val packageName = runCatching {
                // The package name is read reflectively; any failure, including a failed cast,
                // yields an empty string, which never contains the prefix checked next.
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: HKRedirectionActivity::class.java.canonicalName
                    ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
                "c8596da604be17d655eb775c0cf016fa64155d4c800782680a4e147b7fa6c1e6$savedInstanceState"
            }
        }
        // Only the incoming data URI is carried over; the action and extras of the launching
        // intent are not copied.
        val browserIntent = Intent(this, HKBrowserActivity::class.java).apply {
            data = intent.data
            // Together these reuse an HKBrowserActivity already in the task, clearing activities
            // above it and delivering the intent to its onNewIntent instead of starting a second
            // instance.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(browserIntent)
        // Finishing right after startActivity removes this activity from the back stack, so Back
        // never returns to it.
        finish()
    }

    /**
     * Logs with the same tag scheme and then always throws, so any read of contentView on this
     * activity fails.
     */
    override val contentView: View get() {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: HKRedirectionActivity::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - 03698a6def2fba8e848c30020e25983cd5f4b33c5153a62c7a80e81725a14a00 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // Logcat path, only taken when the host package is a co.belrabex one
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: HKRedirectionActivity::class.java.canonicalName
                    ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
            }
        }
        // The throw is unconditional, reached whether or not the gated block above runs.
        throw UnsupportedOperationException("getInsetView() called without View : null")
    }

    /**
     * Like contentView, this getter logs and then always throws, so no status bar color comes from
     * this activity.
     */
    override val statusBarColor: Int get() {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: HKRedirectionActivity::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(
            builder,
            tag,
            " - 03017fe6c54d533b291775e147e0527c73fa07793d64b53903ac8b5d3d64f8f3 ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            // Logcat path, only taken when the host package is a co.belrabex one
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var logcatTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: HKRedirectionActivity::class.java.canonicalName
                    ?: "N/A"
                val logcatMatcher = ClassNamePatterns.anonymousClass.matcher(logcatTag)
                if (logcatMatcher.find()) {
                    logcatTag = logcatMatcher.replaceAll("")
                }
                if (logcatTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    logcatTag.substring(0, 23)
                }
            }
        }
        throw UnsupportedOperationException("getInsetContentId() called without contentId : null")
    }
}
