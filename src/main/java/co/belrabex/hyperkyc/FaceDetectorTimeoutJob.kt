/*
 * Suspends for the owner's timeout, then marks the owner cancelled and records a face-detector
 * timeout analytics event.
 */
package co.belrabex.hyperkyc

import kotlinx.coroutines.delay

internal class FaceDetectorTimeoutJob(
    private val owner: FaceCaptureTimer
) {

    suspend fun run() {
        delay(owner.timeoutMillis)

        owner.cancelled = true

        val analytics = owner.lazyKoin.value
        analytics.trackEvent("Selfie - Face Detector Time Out")
    }
}
