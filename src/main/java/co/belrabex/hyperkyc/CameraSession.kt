package co.belrabex.hyperkyc

/**
 * The camera a session controller (BaseSessionController) reads: analysis frames, captures, and the display
 * rotation the frames are taken at (kept in step by DeviceOrientationListener).
 */
interface CameraSession : FrameSource {
    var displayRotation: Int

    /** Hands displayRotation to the bound use cases. */
    fun updateTargetRotation()
}
