/*
 * Defines a DataStore edit step that adds one to the counter under `countKey` and one to the
 * shared total in the same `MutablePreferences`. It then logs the old and new values of both at
 * debug level. The tag and `packageName` helpers work the same way as in the bitmap decoder.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import co.belrabex.hyperlogger.HyperLogger

private class CounterIncrementEdit(
    private val countKey: Preferences.Key<Int>,
    private val owner: CounterStore,
) {

    /**
     * Missing keys count as 0, so the first call writes 1 to both. Example: a count of 2 and a
     * total of 5 become 3 and 6.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        val liveKey = CounterStore.Keys.transactionIdKey
        val totalKey = CounterStore.Keys.totalAttemptsKey
        val currentCount = preferences[countKey] ?: 0
        val total = preferences[totalKey] ?: 0
        preferences[countKey] = currentCount + 1
        // The total is shared by every count key, so it grows on each increment whichever counter
        // was edited.
        preferences[totalKey] = total + 1
        // The message interleaves `currentCount`, `currentCount + 1`, `total` and `total + 1`,
        // giving the before and after values of both counters.
        MessageLogUtil.logMessage(
            StringBuilder().append(owner.tag).append(" - "),
            "13948d2d07b9888d7b970a726e86d37ea4a75853b1824ad08cae1cdbe80f3ba9" + currentCount +
                "a404e8f0ffc8303837aca029073a87992fe554a0741c086dabc5272b9bc27266" + (currentCount + 1) +
                "bb8ecbc719684d76fd6e561d1567a19c22bcd7396506b536ff13cf0524a84af8" + total +
                "a404e8f0ffc8303837aca029073a87992fe554a0741c086dabc5272b9bc27266" + (total + 1),
            " ",
            HyperLogger.getInstance(),
            HyperLogger.Level.DEBUG,
        )
        if (!FeatureFlags.lazyFalse) {
            val pkg = packageName()
            if (FeatureFlags.lazyInverse && pkg.contains("co.belrabex")) {
                owner.tag
                "13948d2d07b9888d7b970a726e86d37ea4a75853b1824ad08cae1cdbe80f3ba9" + currentCount +
                    "a404e8f0ffc8303837aca029073a87992fe554a0741c086dabc5272b9bc27266" + (currentCount + 1) +
                    "bb8ecbc719684d76fd6e561d1567a19c22bcd7396506b536ff13cf0524a84af8" + total +
                    "a404e8f0ffc8303837aca029073a87992fe554a0741c086dabc5272b9bc27266" + (total + 1)
            }
        }
    }

    // Log tag: the caller's simple class name, else the receiver's class name, cut to 23 chars below API 26.
    private val Any?.tag: String
        get() {
            // Takes the simple class name from the stack trace, falls back to the receiver's
            // canonical name, and uses "N/A" when both are null.
            var name = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: this?.javaClass?.canonicalName
                ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(name)
            if (matcher.find()) {
                name = matcher.replaceAll("")
            }
            return if (name.length > 23 && Build.VERSION.SDK_INT < 26) name.substring(0, 23) else name
        }

    /**
     * Reads the package name through the hidden `AppGlobals` API; any reflective failure yields
     * the default instead of an exception.
     */
    private fun packageName(): String =
        runCatching {
            (Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication").invoke(null) as Application)
                .packageName
        }.getOrDefault("")
}
