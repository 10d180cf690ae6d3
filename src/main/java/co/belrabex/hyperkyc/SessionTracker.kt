package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Collects per-session state-run timings and user clicks for face capture
 * and emits them as one summary map.
 *
 *  - [start] opens a new session and launches a background job.
 *  - [flush] sends a snapshot of the in-progress session without ending it.
 *  - [stop] cancels the job, flushes once more and resets the session.
 *  - [reset] clears all recorded data and starts a new session id.
 *
 * Payloads whose serialized size exceeds [MAX_PAYLOAD_BYTES] are dropped
 * instead of emitted. Internal lists are guarded by [lock].
 */
internal open class SessionTracker internal constructor(
    private val serializedSize: (Map<String, Any?>) -> Int,
    internal val clock: () -> Long,
    private val emit: (Map<String, Any?>) -> Unit,
) {

    /**
     * Uses the wall clock and the default emitter.
     */
    constructor(serializedSize: (Map<String, Any?>) -> Int) : this(
        serializedSize = serializedSize,
        clock = System::currentTimeMillis,
        emit = FaceSessionSummaryHandler,
    )

    /**
     * Time spent in one state / UI-state pair. [endTs] is used when the run
     * is reported as closed.
     */
    internal class StateRun(
        val state: String,
        val uiState: String,
        val startTs: Long,
        var endTs: Long,
        val metadata: Map<String, Any?>?,
    )

    /**
     * Replaced on every reset, so each start or stop begins a new session id.
     */
    private var sessionId: String = generateSessionId()
    internal val stateRuns: MutableList<StateRun> = mutableListOf()
    internal var currentRun: StateRun? = null
    internal val clicks: MutableList<ClickEvent> = mutableListOf()
    internal var captureButtonCenter: Map<String, Any?>? = null
    /**
     * Guards stateRuns, currentRun, clicks, captureButtonCenter and sessionId; reset and the
     * snapshot in flush both take it.
     */
    internal val lock = Any()
    private var job: Job? = null


    /**
     * Cancel any running job, start a fresh session and launch the
     * background job on [coroutineScope].
     */
    fun start(coroutineScope: CoroutineScope) {
        logDebug("9a4305d943a3b385ccdfffa3846a6e554fb98ed08200001adfd5bf3908bef0e0")

        // Cancelling before reset keeps repeated starts from leaving several periodic jobs alive,
        // and reset discards any earlier session's data without emitting it.
        job?.cancel()
        reset()

        // The first periodic snapshot comes 60 s after start, then every 60 s until the job is
        // cancelled.
        job = coroutineScope.launch {
            while (isActive) {
                delay(60_000L)
                // A throwing flush is swallowed so later ticks still run; cancellation surfaces
                // from delay, outside this catch, and ends the loop.
                runCatching { flush() }
            }
        }

    }

    /** Cancel the background job and perform a final flush. */
    fun stop() {
        logDebug("82b011a20315fd10a64258e4019ecb3ebec77e1faf281ce22cd9908099b031d9")

        // The final flush must run before reset, or the session's data would be cleared unsent.
        job?.cancel()
        job = null
        flush()
        reset()
    }

    /** Snapshot the current session state and emit it (without ending). */
    fun flush() {
        // The snapshot is built under the lock, but sizing and emitting happen after it is
        // released.
        val payload = synchronized(lock) {
            val runs: List<Map<String, Any?>> = buildList {
                stateRuns.forEach { run -> add(runToMap(run, endOverride = null)) }
                // The open run is reported as ending now without changing its endTs, e.g. started
                // at 1000 and flushed at 4500 gives durationMs 3500.
                currentRun?.let { open ->
                    add(runToMap(open, endOverride = clock()))
                }
            }
            // With no runs nothing is emitted, even if clicks were recorded.
            if (runs.isEmpty()) return@synchronized null
            val map = mutableMapOf<String, Any?>(
                "sessionId" to sessionId,
                "stateRuns" to runs
            )
            if (clicks.isNotEmpty()) {
                map["userClicks"] = mapOf<String, Any?>(
                    "clicks" to clicks.map { it.toMap() },
                    "captureButtonCenter" to captureButtonCenter
                )
            }
            map
        } ?: return

        // If sizing throws, the size counts as 0 and the payload is still emitted.
        val size = runCatching { serializedSize(payload) }.getOrDefault(0)
        // A payload of exactly MAX_PAYLOAD_BYTES is still emitted; only larger ones are dropped.
        if (size > MAX_PAYLOAD_BYTES) {
            logDebug("f85d36b8ae7001a64220f029e4dee64a9b834f877845af89b30bf03d8cfe0ac7$size" + "86f2cf57c37c83ef3cbe5b8763cc20007915b25bf3d78c30006d66da099bc73365000")
            return
        }
        emit(payload)
    }

    /** Clear recorded runs and clicks and start a new session id. */
    fun reset() {
        synchronized(lock) {
            stateRuns.clear()
            currentRun = null
            clicks.clear()
            captureButtonCenter = null
            sessionId = generateSessionId()

        }
    }

    private fun generateSessionId(): String {
        val chars = "0123456789abcdefghijklmnopqrstuvwxyz"
        // Nine characters from a 36-symbol alphabet, giving ids shaped like face_session_<clock
        // millis>_<9 chars>.
        val randomStr = (1..9).map { chars[Random.nextInt(chars.length)] }.joinToString("")
        return "face_session_${clock()}_$randomStr"
    }

    /** Writes a debug line to [HyperLogger], tagged with the calling class. */
    private fun logDebug(message: String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder.append(callerTag()).append(" - "), message ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag is computed here but not used further.
                callerTag()
            }
        }
    }

    /** Simple name of the calling class, cleaned up and shortened to 23 chars below API 26. */
    private fun callerTag(): String {
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) tag = matcher.replaceAll("")
        // Before API 26 Android rejects log tags longer than 23 characters.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag = tag.substring(0, 23)
        return tag
    }


    /** A single tap recorded during the session. */
    internal class ClickEvent(
        val x: Int,
        val y: Int,
        val distance: Int,
        val timestamp: Long,
        val captureButtonClicked: Boolean?,
        val buttonType: String?,
    ) {
        fun toMap(): Map<String, Any> {
            val m = mutableMapOf<String, Any>(
                "x" to x,
                "y" to y,
                "distance" to distance,
                "timestamp" to timestamp
            )
            // Both false and null leave the key out.
            if (captureButtonClicked == true) m["captureButtonClicked"] = true
            buttonType?.let { m["buttonType"] = it }
            return m
        }
    }

    companion object {
        /** Cap on payload size; payloads exceeding this are suppressed. */
        private const val MAX_PAYLOAD_BYTES = 65_000

        private fun runToMap(r: StateRun, endOverride: Long?): Map<String, Any?> {
            // A non-null override wins over the stored endTs.
            val end = endOverride ?: r.endTs
            val out = mutableMapOf<String, Any?>(
                "state" to r.state,
                "UIState" to r.uiState,
                "startTs" to r.startTs,
                "endTs" to end,
                "durationMs" to (end - r.startTs),
            )
            // Metadata is left out when null or empty.
            r.metadata?.takeIf { it.isNotEmpty() }?.let { out["metadata"] = it }
            return out
        }

        /** Extra details for a face state from the given metrics, or null. */
        fun detailsFor(state: String, m: FaceMetrics?): Map<String, Any>? {
            // Without metrics no state gets details.
            if (m == null) return null
            return when (state) {
                "FACE_TOO_BIG" -> mapOf(
                    "acceptedUpperThreshold" to m.upperThresholdPx,
                    "actualFaceSize" to m.actualFaceSizePx,
                    "isFaceCentered" to m.isFaceCentered
                )
                "FACE_TOO_SMALL" -> mapOf(
                    "acceptedLowerThreshold" to m.lowerThresholdPx,
                    "actualFaceSize" to m.actualFaceSizePx
                )
                "VALID_FACE" -> mapOf("actualFaceSize" to m.actualFaceSizePx)
                "FACE_NOT_PROPERLY_POSITIONED" -> if (m.isFaceTilted) mapOf("isFaceTilted" to true) else null
                else -> null
            }
        }
    }}
