/*
 * Records selfie-capture analytics and sends each event through HyperKycAnalytics.trackEvent with
 * a shared set of camera properties merged in. Events tied to an image also carry its size, MIME
 * type and dimensions, read from the file. Face-detection states and taps are not sent as events:
 * they are appended to the shared SessionTracker under its lock, and back-to-back frames with the
 * same normalized state merge into one run. Capture timing relies on mutable timestamps.
 * captureStartMillis must be set before the capture callbacks report timeSpent, and
 * onCaptureSuccess sets captureEndMillis, which postCaptureApi uses once. trackFaceState and
 * trackClick do nothing until isTracking is true.
 */
package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.ui.face.detector.FaceDetectState
import java.io.File
import java.util.Locale

/**
 * Selfie capture analytics tracker.
 *
 * Collects selfie capture analytics: camera properties, capture events,
 * face detection states, clicks and image metadata.
 */
internal open class AnalyticsTracker(
    faceConfig: FaceConfig,
    val session: FeatureConfig,
    val sessionTelemetry: SessionTracker,
) {
    // common camera properties
    var cameraLevel: String = "UNKNOWN"
    val cameraType: String = faceConfig.defaultCamera
    val faceDetectionEnabled: Boolean = true
    val faceDetectionProcessor: String = "mlkit"

    var isTracking: Boolean = false

    val sessionStartMillis: Long = System.currentTimeMillis()
    var lastClickMillis: Long = 0L
    var lastInteractionTs: Long = 0L
    var captureStartMillis: Long = 0L
    var videoStartMillis: Long = 0L
    var retakeStartMillis: Long = 0L
    var lastEventMillis: Long = sessionStartMillis
    var captureEndMillis: Long = 0L

    var isVideoRecording: Boolean = false
    var isDetecting: Boolean = false
    var isFlashOn: Boolean = false
    var isCameraPaused: Boolean = false
    var isRetaking: Boolean = false

    // Screen timestamps (ms) that the timeSpent of the screen events is measured from.
    var screenLaunchTime: Long = sessionStartMillis
    var screenLoadTime: Long = 0L
    var captureElapsedTime: Long = 0L
    var captureClickTime: Long = 0L
    var consentScreenShownAt: Long = 0L
    var instructionsShownAt: Long = 0L
    var instructionsProceededAt: Long = 0L
    var retakeScreenLoadedAt: Long = 0L
    var endTime: Long = 0L

    // Once-per-screen (or once-per-session) event flags.
    var firstFrameTracked: Boolean = false
    var firstFrameReceived: Boolean = false
    var firstFrameSentForProcessing: Boolean = false
    var firstFaceDetected: Boolean = false
    var firstMeaningfulFaceDetected: Boolean = false
    var hasTrackedFaceDetected: Boolean = false
    var hasTrackedFaceLost: Boolean = false
    var hasTrackedCaptureTap: Boolean = false
    var hasTrackedAutoCapture: Boolean = false
    var hasTrackedCaptureResult: Boolean = false

    /**
     * Starts from the four camera properties, then copies the caller's pairs over them in order. A
     * caller key such as "cameraType" replaces the common value, and of two duplicate pairs the
     * later one wins. The map is newly built and mutable, so trackEventWithFile can add image
     * fields to it.
     */
    fun withCommonProperties(vararg properties: Pair<String, Any?>): MutableMap<String, Any?> {
        val props = mutableMapOf<String, Any?>(
            "cameraLevel" to cameraLevel,
            "cameraType" to cameraType,
            "faceDetectionEnabled" to faceDetectionEnabled,
            "faceDetectionProcessor" to faceDetectionProcessor,
        )
        properties.forEach { (k, v) -> props[k] = v }
        return props
    }

    fun trackEvent(
        eventName: String,
        vararg properties: Pair<String, Any?>,
    ) {
        HyperKycAnalytics.trackEvent(eventName, withCommonProperties(*properties))
    }

    suspend fun trackEventWithFile(
        eventName: String,
        imagePath: String?,
        vararg properties: Pair<String, Any?>,
    ) {
        val props = withCommonProperties(*properties)
        // With no path, the event carries only the common and caller properties.
        if (imagePath == null) {
            HyperKycAnalytics.trackEvent(eventName, props)
            return
        }

        val file = File(imagePath)
        // A 2048-byte file gives "2.00 KB", and Locale.ROOT keeps the dot as the decimal
        // separator. A missing file, or an exception from exists or length, leaves imageSize out
        // of the event.
        val size = runCatching {
            if (file.exists()) "%.2f KB".format(Locale.ROOT, file.length() / 1024.0) else null
        }.getOrNull()
        if (size != null) props["imageSize"] = size
        val fmt = NetworkModuleUtils.getMimeTypeFromName(imagePath)
        if (fmt != null) props["imageFormat"] = fmt
        // Dimensions are optional. When they are present, width, height and a resolution string
        // are added, so 720 by 1280 gives "720x1280".
        val dimensions = NetworkModuleUtils.getImageDimensions(File(imagePath))
        if (dimensions != null) {
            val (w, h) = dimensions
            props["imageWidth"] = w
            props["imageHeight"] = h
            props["imageResolution"] = "${w}x${h}"
        }
        HyperKycAnalytics.trackEvent(eventName, props)
    }

    suspend fun postCaptureApi(apiUrl: String?, filePath: String?) {
        trackEventWithFile(
            "Selfie - Capture API Post",
            filePath,
            "apiUrl" to apiUrl,
        )

        // Time from the last successful capture to this API call, reported once
        if (captureEndMillis != 0L) {
            val timeSpent = System.currentTimeMillis() - captureEndMillis
            HyperKycAnalytics.trackEvent(
                "Time Taken From Selfie Capture To API Call",
                mutableMapOf<String, Any?>("timeSpent" to timeSpent),
            )
            // Clearing the timestamp means a second post with no new successful capture sends no
            // timing event.
            captureEndMillis = 0L
        }
    }

    fun onCaptureSuccess() {
        lastEventMillis = System.currentTimeMillis()
        // Marks the capture end that postCaptureApi measures its delay from.
        captureEndMillis = System.currentTimeMillis()
        trackEvent(
            "Selfie - Capture Screen Capture Successful",
            "timeSpent" to (System.currentTimeMillis() - captureStartMillis),
        )
    }

    fun onCaptureFailed(errorCode: Int, errorMessage: String) {
        lastEventMillis = System.currentTimeMillis()
        trackEvent(
            "Selfie - Capture Screen Capture Failed",
            "errorCode" to errorCode,
            "errorMessage" to errorMessage,
            "timeSpent" to (System.currentTimeMillis() - captureStartMillis),
        )
    }

    suspend fun onCaptureSaved(path: String?) {
        trackEventWithFile(
            "Selfie - Capture Screen Capture Saved",
            path,
            "timeSpent" to (System.currentTimeMillis() - captureStartMillis),
        )
    }

    fun trackFaceState(state: FaceDetectState, metrics: FaceMetrics) {
        // Until tracking is turned on, detector states are dropped, not queued.
        if (!isTracking) return
        // Folds detector states into a smaller label set. Too far and too close become size
        // labels, not-straight and stay-still share one label, and Stub gives null, which records
        // nothing.
        val normalized = when (state) {
            is FaceDetectState.FaceDetected -> "VALID_FACE"
            is FaceDetectState.FaceTooFar -> "FACE_TOO_SMALL"
            is FaceDetectState.FaceTooClose -> "FACE_TOO_BIG"
            is FaceDetectState.FaceNotDetected, is FaceDetectState.FaceDisabled -> "NO_FACE"
            is FaceDetectState.MultipleFaces -> "MULTIPLE_FACES"
            is FaceDetectState.FaceNotStraight, is FaceDetectState.FaceStayStill -> "FACE_NOT_PROPERLY_POSITIONED"
            is FaceDetectState.Stub -> null
        }
        normalized?.let { s ->
            val now = sessionTelemetry.clock().toLong()
            // Runs are read and replaced under the tracker's lock, the same lock trackClick uses
            // for clicks.
            synchronized(sessionTelemetry.lock) {
                val cur = sessionTelemetry.currentRun
                if (cur == null) {
                    // On the first labelled frame a run opens with equal start and end. Its colour
                    // is GREEN only for VALID_FACE, and its details come from this frame's
                    // metrics.
                    sessionTelemetry.currentRun = SessionTracker.StateRun(
                        s,
                        if (s == "VALID_FACE") "GREEN" else "RED",
                        now,
                        now,
                        SessionTracker.detailsFor(s, metrics)
                    )
                } else {
                    // The same label only moves the open run's end. For example, VALID_FACE frames
                    // at 100, 140 and 180 leave one run from 100 to 180, with the details of the
                    // frame at 100. A new label closes the run at now and stores it in stateRuns.
                    if (cur.state == s) cur.endTs = now else {
                        // Close the previous run (end=now), then start a new one at now.
                        cur.endTs = now
                        sessionTelemetry.stateRuns.add(cur)
                        sessionTelemetry.currentRun = SessionTracker.StateRun(
                            s,
                            if (s == "VALID_FACE") "GREEN" else "RED",
                            now,
                            now,
                            SessionTracker.detailsFor(s, metrics)
                        )
                    }
                }
            }
        }
    }

    fun trackClick(click: SelfieClick) {
        if (!isTracking) return
        synchronized(sessionTelemetry.lock) {
            sessionTelemetry.clicks.add(
                SessionTracker.ClickEvent(
                    click.x,
                    click.y,
                    click.distance,
                    sessionTelemetry.clock().toLong(),
                    click.captureButtonClicked,
                    click.buttonType
                )
            )
            // Overwritten on every click, so only the latest button centre is kept.
            sessionTelemetry.captureButtonCenter = mapOf("x" to click.centerX, "y" to click.centerY)
        }
    }

    fun onVideoRecorded(videoPath: String) {
        trackEvent(
            "Selfie - Video Record Successful",
            "videoSize" to NetworkModuleUtils.formatFileSize(File(videoPath)),
            "videoFormat" to NetworkModuleUtils.getMimeTypeFromName(videoPath),
        )
    }

    /**
     * Sends a fixed error message because this path has no exception to report.
     */
    fun onFrameExtractionFailed() {
        trackEvent(
            "Selfie - Video Record Failed",
            "errorMessage" to "Frame extraction produced no ZIP file",
        )
    }

    companion object {
        /**
         * Sends at most the first 10 frame diffs. A shorter list is sent whole.
         */
        fun trackFrameDiffs(frameDiffData: FrameDiffData) {
            HyperKycAnalytics.trackEvent(
                "Selfie - Camera Frame Diff",
                mutableMapOf<String, Any?>("frameDiffs" to frameDiffData.frameDiffs.take(10)),
            )
        }
    }
}
