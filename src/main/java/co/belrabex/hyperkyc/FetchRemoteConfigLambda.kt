package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.core.models.DefaultRemoteConfig
import co.belrabex.hyperkyc.core.models.RemoteConfig
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Loads the remote config, the workflow's UI config and the default remote config.
 * The remote config is handed to [onComplete] on the main thread; on failure the error
 * is logged and [onComplete] still runs on the main thread.
 */
class FetchRemoteConfigLambda(
    private val owner: ConfigRepository,
    private val appId: String,
    private val workflowId: String?,
    private val onComplete: (RemoteConfig) -> Unit,
) {

    suspend fun CoroutineScope.invoke() {
        var delivered = false
        val result = runCatching {
            val remoteConfig = owner.fetchRemoteConfig(appId, forceFetch = false)
            // This runs before the UI and default configs load, so a failure in those later steps
            // reaches onFailure, which then only logs it.
            withContext(Dispatchers.Main) {
                onComplete(remoteConfig)
            }
            delivered = true

            // A null or blank workflowId skips the UI config fetch and leaves the stored UI config
            // unchanged.
            val uiConfig = workflowId
                ?.takeUnless { it.isBlank() }
                ?.let { owner.fetchUiConfig(appId, it) }

            if (uiConfig != null) {
                owner.uiConfigStore.uiConfig = uiConfig
            }

            // A failed default-config fetch is absorbed here and replaced with
            // DefaultRemoteConfig(), so it never fails the outer block.
            owner.session.defaultRemoteConfig = runCatching {
                owner.fetchDefaultConfig(forceFetch = false)
            }.getOrNull() ?: DefaultRemoteConfig()
        }

        // Cancellation is rethrown so the coroutine stops instead of logging it and delivering a
        // fallback config.
        result.onFailure { error ->
            if (error is CancellationException) throw error

            val level = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()

            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className
                ?.substringAfterLast('.')
                ?: this.javaClass.canonicalName
                ?: "N/A"
            // Strip anonymous class suffixes from the tag
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) {
                tag = matcher.replaceAll("")
            }
            // Log tags are limited to 23 characters before API 26
            val trimmedTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                tag.substring(0, 23)
            } else {
                tag
            }
            val messageBuilder = builder.append(trimmedTag)
                .append(" - 4f1d1e5fe56250ca87289ca116134c9a49a25b1a7418edb6f6b12d806145afc9 ")
            val message = error.localizedMessage?.let { "\n" + it } ?: ""
            LogUtil.logMessage(messageBuilder, message, logger, level)

            FeatureFlags.lazyFalse

            // Falls back to an empty string if the reflective lookup fails.
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")

            if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className
                    ?.substringAfterLast('.')
                    ?: this.javaClass.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
                error.localizedMessage?.let { "\n" + it }
            }

            // If no remote config was delivered, the caller still receives one built from builder defaults.
            if (!delivered) {
                withContext(Dispatchers.Main) {
                    onComplete(RemoteConfig.Builder().build())
                }
            }
        }
    }
}
