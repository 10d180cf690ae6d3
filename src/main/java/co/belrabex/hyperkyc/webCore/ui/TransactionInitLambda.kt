/*
 * Runs when a transaction starts. It first hands the configured transaction id to the retry
 * attempt store, which clears its entries only if they match that id. It then writes a debug log
 * line whose tag comes from transactionInitTag.
 */
package co.belrabex.hyperkyc.webCore.ui

import android.app.Application
import android.os.Build

import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperlogger.HyperLogger

import kotlinx.coroutines.CoroutineScope

// Log tag from the calling class, falling back to the scope's class name
private fun transactionInitTag(scope: CoroutineScope): String {
    // Keeps only the text after the last dot of the first frame's class name, so a.b.Caller
    // becomes Caller. With no frame, it falls back to the scope's full canonical name, or to N/A
    // if that is null.
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: scope.javaClass.canonicalName
        ?: "N/A"
    // Removes every match of the anonymous-class pattern from the tag before it is used or
    // shortened.
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Android before API 26 limits log tags to 23 characters. On those versions a 30-character tag
    // is cut to its first 23; on API 26 and later it is kept whole.
    return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
}

internal suspend fun HKWebCoreActivity.lambda_transactionInit(scope: CoroutineScope) {
    retryAttemptStore.value.clearIfTransactionMatches(getHyperKycConfig().transactionId)
    MessageLogUtil.logMessage(
        StringBuilder().append(transactionInitTag(scope)).append(" - "),
        "ff6ad54ad0c2d0f955ffea3e70087dd225de4a9df39a0de0bc35b7da909ac419" + getHyperKycConfig().transactionId,
        " ",
        HyperLogger.getInstance(),
        HyperLogger.Level.DEBUG
    )
    if (!FeatureFlags.lazyFalse) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
            transactionInitTag(scope)
            getHyperKycConfig().transactionId
        }
    }
}
