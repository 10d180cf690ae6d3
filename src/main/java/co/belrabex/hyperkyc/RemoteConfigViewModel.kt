/*
 * Holds the remote config fetch outcome as a nullable NetworkUIState flow and reports failed
 * fetches to logs and analytics. handleFetchError marks the end of the config-fetch milestone,
 * sorts the throwable into a network failure or a general failure, logs it, calls trackFetch and
 * only then publishes the matching state. trackFetch builds an event map from the status, the time
 * since fetchStartTime and the retry count, logs it twice and sends it as the "Remote Config
 * Fetch" analytics event. Each log call derives its tag the same way, from the stack with a
 * class-name fallback.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.lifecycle.ViewModel
import co.belrabex.hyperkyc.ui.models.NetworkUIState
import co.belrabex.hyperlogger.HyperLogger
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Objects
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RemoteConfigViewModel(val repo: ConfigRepository, val session: FeatureConfig) : ViewModel() {
    /**
     * Starts at null; within this class only handleFetchError writes it, with either
     * NetworkFailure or Failed.
     */
    val mutableState = MutableStateFlow<NetworkUIState<*>?>(null)
    /**
     * Read-only view of mutableState for collectors.
     */
    val state: StateFlow<NetworkUIState<*>?> = mutableState.asStateFlow()
    /**
     * Epoch milliseconds when the fetch began; it must be set before trackFetch runs, because
     * trackFetch subtracts it from the current time. Example: set at 1000 and tracked at 1350, so
     * latencyMs is 350.
     */
    var fetchStartTime: Long = 0

    companion object {
        /**
         * JvmStatic lets Java call this on the class directly; because it lives in the companion,
         * it takes the view model as a parameter.
         */
        @JvmStatic
        fun handleFetchError(viewModel: RemoteConfigViewModel, error: Throwable, retryAttempts: Int) {
            // The milestone is recorded before classification, so every error type ends it.
            MilestoneTracker.track(CaptureMilestone.CONFIG_FETCH_END)
            val stateFlow = viewModel.mutableState
            val networkUIState: NetworkUIState<*>
            // These four types and their subclasses, such as SocketTimeoutException under
            // InterruptedIOException, count as network failures; any other throwable takes the
            // Failed branch. Example: UnknownHostException gives status network_failure, while
            // IllegalStateException gives failed.
            if (error is UnknownHostException || error is ConnectException || error is InterruptedIOException || error is SocketException) {
                val level = HyperLogger.Level.DEBUG
                val logger = HyperLogger.getInstance()
                val builder = StringBuilder()
                // Log tag is the caller's simple class name
                var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: RemoteConfigViewModel::class.java.canonicalName
                    ?: "N/A"
                // Removes every match of the anonymous-class pattern from the tag.
                val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
                if (matcher.find()) {
                    tag = matcher.replaceAll("")
                }
                // Before API 26, Android limits log tags to 23 characters, so the full tag is kept
                // only from API 26 on. Example: RemoteConfigViewModelImpl has 25 characters and
                // becomes RemoteConfigViewModelIm below API 26.
                if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    tag = tag.substring(0, 23)
                }
                // The prefix reads as the tag plus " - ", for example "Foo - ".
                val prefix = builder.append(tag).append(" - ")
                // The fixed text is followed directly by error.message; the string template
                // renders a null message as the text null.
                MessageLogUtil.logMessage(prefix, "77640f7f5832a044b61c2d3b6f68008ee4e1acf42b31ec5e58687d73395a92cc${error.message}", " ", logger, level)
                if (!FeatureFlags.lazyFalse) {
                    val packageName = runCatching {
                        val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                        (application as Application).packageName
                    }.getOrElse { "" }
                    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                        var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                            ?.className?.substringAfterLast('.')
                            ?: RemoteConfigViewModel::class.java.canonicalName
                            ?: "N/A"
                        val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                        if (debugMatcher.find()) {
                            debugTag = debugMatcher.replaceAll("")
                        }
                        if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                            debugTag.substring(0, 23)
                        }
                        error.message
                    }
                }
                // Tracked before the state is published; status network_failure adds no errorType
                // or errorMessage to the event.
                viewModel.trackFetch("network_failure", retryAttempts, error)
                networkUIState = NetworkUIState.NetworkFailure
            } else {
                val level = HyperLogger.Level.DEBUG
                val logger = HyperLogger.getInstance()
                val builder = StringBuilder()
                // Log tag is the caller's simple class name
                var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: RemoteConfigViewModel::class.java.canonicalName
                    ?: "N/A"
                val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
                if (matcher.find()) {
                    tag = matcher.replaceAll("")
                }
                // Same tag steps as the network branch, including the 23-character limit below API
                // 26.
                if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    tag = tag.substring(0, 23)
                }
                val prefix = builder.append(tag).append(" - ")
                // Same message shape as the network branch, with a different fixed text before
                // error.message.
                MessageLogUtil.logMessage(prefix, "c0c5f04adec358c9e3d930f0fe191a6dd3faea09313ed731b30c18060ce23405${error.message}", " ", logger, level)
                if (!FeatureFlags.lazyFalse) {
                    val packageName = runCatching {
                        val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                        (application as Application).packageName
                    }.getOrElse { "" }
                    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                        var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                            ?.className?.substringAfterLast('.')
                            ?: RemoteConfigViewModel::class.java.canonicalName
                            ?: "N/A"
                        val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                        if (debugMatcher.find()) {
                            debugTag = debugMatcher.replaceAll("")
                        }
                        if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                            debugTag.substring(0, 23)
                        }
                        error.message
                    }
                }
                viewModel.trackFetch("failed", retryAttempts, error)
                // Failed keeps both the message, which may be null, and the throwable itself.
                networkUIState = NetworkUIState.Failed<Unit>(error.message, error)
            }
            // Published once, after tracking, for both branches; StateFlow skips a value equal to
            // the current one, so collectors see no new emission in that case.
            stateFlow.value = networkUIState
        }
    }

    /**
     * Builds the fetch event from status, latency and retries, logs it under two tags, then sends
     * it to HyperKycAnalytics.
     */
    fun trackFetch(status: String, retryAttempts: Int, error: Throwable?) {
        val latencyMs = System.currentTimeMillis() - fetchStartTime
        // mutableMapOf keeps insertion order, so logs list keys as declared. Example: status
        // failed with 2 retries after 350 ms gives fetchStatus=failed, latencyMs=350,
        // wasRetried=true, retryAttempts=2, followed by the error fields.
        val properties = mutableMapOf<String, Any>(
            "fetchStatus" to status,
            "latencyMs" to latencyMs,
            "wasRetried" to (retryAttempts > 0),
            "retryAttempts" to retryAttempts
        )
        // This is an exact, case-sensitive match: only the status failed gets error fields, so
        // network_failure events carry just the four base keys.
        if (status == "failed") {
            // A null error gives Unknown for both error fields.
            properties["errorType"] = error?.javaClass?.simpleName ?: "Unknown"
            // localizedMessage is tried first, then message, then Unknown; by default Throwable's
            // localizedMessage returns message.
            properties["errorMessage"] = error?.localizedMessage ?: error?.message ?: "Unknown"
        }

        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Log tag is the caller's simple class name
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: RemoteConfigViewModel::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        val prefix = builder.append(tag).append(" - ")
        // The map is appended through its toString, for example {fetchStatus=failed,
        // latencyMs=350, ...}.
        MessageLogUtil.logMessage(prefix, "8c1513e5ef80fdfa9fa342925e319d3a09acbed0f53c8512b2d926d45fdf5be8$properties", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrElse { "" }
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: RemoteConfigViewModel::class.java.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
                Objects.toString(properties)
            }
        }

        // Analytics event logging, tagged with the analytics class
        val analyticsLevel = HyperLogger.Level.DEBUG
        val analyticsLogger = HyperLogger.getInstance()
        val analyticsBuilder = StringBuilder()
        // Same derivation as above, but the fallback is HyperKycAnalytics' canonical name; a name
        // taken from the stack still wins when one is found.
        var analyticsTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: HyperKycAnalytics::class.java.canonicalName
            ?: "N/A"
        val analyticsMatcher = ClassNamePatterns.anonymousClass.matcher(analyticsTag)
        if (analyticsMatcher.find()) {
            analyticsTag = analyticsMatcher.replaceAll("")
        }
        if (analyticsTag.length > 23 && Build.VERSION.SDK_INT < 26) {
            analyticsTag = analyticsTag.substring(0, 23)
        }
        val analyticsPrefix = analyticsBuilder.append(analyticsTag).append(" - ")
        // Logs the same map a second time under this analytics tag.
        MessageLogUtil.logMessage(analyticsPrefix, "1be282a9d0571d77df35425b2aa737dfd99c3c985e239718d10aab17cc053237$properties", " ", analyticsLogger, analyticsLevel)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (application as Application).packageName
            }.getOrElse { "" }
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: HyperKycAnalytics::class.java.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
                Objects.toString(properties)
            }
        }
        // Sent after both log calls, with the same mutable map that was logged.
        HyperKycAnalytics.trackEvent("Remote Config Fetch", properties)
    }
}
