package co.belrabex.hyperkyc

/**
 * Entry point for capture milestones. No sink is attached, so calls record nothing.
 */
object MilestoneTracker {
    /**
     * Lets Java call MilestoneTracker.track(...) without going through INSTANCE.
     */
    @JvmStatic
    fun track(milestone: CaptureMilestone) {
        val metadata = mapOf<String, Any>()
    }
}
