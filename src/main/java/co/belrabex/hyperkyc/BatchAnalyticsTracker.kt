/*
 * Builds analytics event payloads from session configuration and device information, and sends
 * queued events to a batch endpoint. Creating the tracker launches a send straight away.
 * trackEvent assembles a payload with sdk, device, os, common and event sections, then launches an
 * AnalyticsBatchFlush with it. start and scheduleFlush launch further sends. sendBatch reads the
 * endpoint from the session's remote config and, when one exists, lets eventsQueue hand its events
 * to AnalyticsBatchUploader.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * All asynchronous work runs on scope, which by default uses the IO dispatcher with a
 * SupervisorJob, so one failed launch does not cancel its siblings. The default queue shares this
 * tracker's Gson instance.
 */
internal class BatchAnalyticsTracker(
    internal val analyticsApi: PayloadPostApi,
    internal val session: FeatureConfig,
    private val gson: Gson,
    internal val eventsQueue: EventQueue = FileEventsQueue(gson),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {

    // ---------------------------- Constructor & Initialization ----------------------------

    init {
        // The send runs as soon as the tracker exists, without waiting for any trackEvent call,
        // and may run concurrently with later sends.
        scope.launch {
            sendBatch()
        }
    }

    // ---------------------------- Public API ----------------------------

    /**
     * Builds the analytics payload for an event and hands it to the events queue.
     */
    fun trackEvent(name: String, eventProperties: HashMap<String, Any>) {
        // The base map starts with sdk, device and os. Merged event properties that use the same
        // top-level keys replace these entries.
        val base = mutableMapOf<String, Any?>(
            "sdk" to mutableMapOf<String, Any?>().also { sdk ->
                // SDK Config
                session.takeIf { it.hasHyperKycConfig }?.hyperKycConfig?.let { config ->
                    config.metadataMap.forEach { (key, value) ->
                        when (key.lowercase()) {
                            "sdk-type" -> sdk["type"] = value
                            "sdk-version" -> sdk["version"] = value
                        }
                    }
                }
                if (sdk["hyperkycVersion"] == null) {
                    sdk["hyperkycVersion"] = "3.4.0"
                }
            },
            "device" to AppContext.appCtx.let {
                // apply returns the same build-info map, so the five sub-maps below are stored
                // inside the device entry itself.
                getBuildInfo(it).apply {
                    this["additionalInfo"] =
                        getLocaleInfo(it)
                    this["batteryInfo"] =
                        getBatteryInfo(it)
                    this["memoryInfo"] =
                        getMemoryInfo(it)
                    this["networkInfo"] =
                        getNetworkInfo(it)
                    this["displayInfo"] =
                        getDisplayInfo(it)
                }
            },
            "os" to getOsInfo(AppContext.appCtx)
        )

        // The caller's HashMap is copied so that it is never modified. A "common" or "event" entry
        // that is missing or is not a Map becomes an empty map.
        val hmEventProperties = (eventProperties as Map<String, Any?>).toMutableMap()
        val mCommonProperties = ((eventProperties as Map<String, Any?>)["common"] as? Map<String, Any?>
            ?: emptyMap()).toMutableMap()

        // Session values only fill gaps, and caller-supplied values win. For example, a caller
        // common of {"appId":"x"} keeps "x" even when the config has its own appId.
        if (mCommonProperties["analyticsSessionId"] == null && session.uuid != null) {
            mCommonProperties["analyticsSessionId"] = session.uuid!!
        }

        if (session.hasHyperKycConfig) {
            if (mCommonProperties["transactionId"] == null && session.hyperKycConfig.transactionId != null) {
                mCommonProperties["transactionId"] = session.hyperKycConfig.transactionId
            }
            if (mCommonProperties["appId"] == null && session.hyperKycConfig.appId != null) {
                mCommonProperties["appId"] = session.hyperKycConfig.appId
            }
        }
        // The rebuilt common map replaces the entry in the copy only.
        hmEventProperties["common"] = mCommonProperties

        val mEventProperties = ((eventProperties as Map<String, Any?>)["event"] as? Map<String, Any?>
            ?: emptyMap()).toMutableMap()

        // The name parameter is used only when the event map has no "name" of its own.
        if (mEventProperties["name"] == null) {
            mEventProperties["name"] = name
        }
        if (mEventProperties["timestamp"] == null) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and trackEvent can run on any thread. The result is UTC with millisecond precision.
            val sdt = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH
            ).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            mEventProperties["timestamp"] = sdt.format(Date())
        }
        hmEventProperties["event"] = mEventProperties

        // The converted event properties, including common and event, are merged next to sdk,
        // device and os.
        base.putAll((hmEventProperties as Map<String, Any?>).toNestedMap())

        // hvEventName is written after the merge, so it overrides any value of that name from the
        // caller.
        val mergedProperties = base.toMutableMap().apply {
            this["hvEventName"] = "track_events"
        }
        val payload = mutableMapOf<String, Any?>(
            "project" to "mobile_sdk_analytics",
            "properties" to mergedProperties
        )

        // Queueing and sending happen asynchronously, so trackEvent returns before the payload is
        // handed on. The flush receives the launched coroutine's own scope.
        scope.launch {
            AnalyticsBatchFlush(this@BatchAnalyticsTracker, payload).flush(this)
        }
    }

    // ---------------------------- Flush Logic ----------------------------

    fun start() {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the simple class name of the first stack trace element; "a.b.Foo$1" gives
        // "Foo$1". It falls back to this class's canonical name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: BatchAnalyticsTracker::class.java.canonicalName ?: "N/A"
        // Any text matching ClassNamePatterns.anonymousClass is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26, Android rejects log tags longer than 23 characters. A 30-character tag
        // there is cut to its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        MessageLogUtil.logMessage(builder, tag, " - 163050530f763f370ab1dc103ca7e60aedd264daa3bec7e42217ce2dace4cb64 ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Package name of the host app, read reflectively
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: BatchAnalyticsTracker::class.java.canonicalName ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag = debugTag.substring(0, 23)
                }
            }
        }
        // The debug logging above does not affect sending; start always ends by scheduling a
        // flush.
        scheduleFlush()
    }

    /**
     * Launches a coroutine that flushes the queued events.
     */
    fun scheduleFlush() {
        // Each call starts an independent send. Repeated calls can overlap, and
        // eventsQueue.handleBlock decides how overlapping reads behave.
        scope.launch {
            sendBatch()
        }
    }

    internal suspend fun sendBatch() {
        // A null anywhere in the config chain means there is no endpoint. In that case a debug
        // message is logged and the queue is left untouched.
        val url =
            session.defaultRemoteConfig.mobileSdkConfig?.analyticsConfig?.batchEndpoint ?: run {
                val level = HyperLogger.Level.DEBUG
                val logger = HyperLogger.getInstance()
                val builder = StringBuilder()
                var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: BatchAnalyticsTracker::class.java.canonicalName ?: "N/A"
                val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
                if (matcher.find()) {
                    tag = matcher.replaceAll("")
                }
                if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    tag = tag.substring(0, 23)
                }
                MessageLogUtil.logMessage(builder, tag, " - 09d189498d6d99a1de89b508e1ce7ca02eb17f812d203d9f62f733640de4fa32 ", logger, level)
                if (!FeatureFlags.lazyFalse) {
                    // Package name of the host app, read reflectively
                    val packageName = runCatching {
                        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                            .invoke(null) as Application).packageName
                    }.getOrDefault("")
                    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                        var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                            ?: BatchAnalyticsTracker::class.java.canonicalName ?: "N/A"
                        val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                        if (debugMatcher.find()) {
                            debugTag = debugMatcher.replaceAll("")
                        }
                        if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                            debugTag = debugTag.substring(0, 23)
                        }
                    }
                }
                // Because run is inline, this return exits sendBatch itself, not just the lambda.
                return
            }
        // The queue supplies the batch of events, and each batch is uploaded to the endpoint
        // resolved above.
        eventsQueue.handleBlock { events ->
            AnalyticsBatchUploader(this, url).upload(events)
        }
    }

    companion object {
        private const val BATCH_PAYLOAD_KEY = "data"
    }
}
