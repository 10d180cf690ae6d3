/*
 * Callable that records a payload as a FACE_SESSION_SUMMARY analytics event, then asks the
 * analytics service to schedule a flush.
 */
package co.belrabex.hyperkyc

object FaceSessionSummaryHandler : (Map<String, Any?>) -> Unit {

    override fun invoke(payload: Map<String, Any?>) {
        HyperKycAnalytics.trackEvent("FACE_SESSION_SUMMARY", payload)
        HyperKycAnalytics.analyticsService.value.scheduleFlush()
    }
}
