package co.belrabex.hyperkyc

/**
 * Milestones of an SDK run, recorded through MilestoneTracker.track.
 */
enum class CaptureMilestone {
    SDK_INIT_START,
    KOIN_READY,
    CONFIG_FETCH_START,
    CONFIG_FETCH_END,
    FIRST_FRAME,
    FLOW_COMPLETE,
    API_UPLOAD_START,
    API_RESPONSE,
    IMAGE_PROCESSED
}
