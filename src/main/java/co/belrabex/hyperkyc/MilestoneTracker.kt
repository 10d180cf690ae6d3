package co.belrabex.hyperkyc

/**
 * Entry point for capture milestones; each one is recorded as an analytics event.
 */
object MilestoneTracker {
    /**
     * Lets Java call MilestoneTracker.track(...) without going through INSTANCE.
     */
    @JvmStatic
    fun track(milestone: CaptureMilestone, metadata: Map<String, Any> = mapOf()) {
        HyperKycAnalytics.trackEvent(milestone.name, metadata)
    }
}
