package co.belrabex.hyperkyc

/** Step timings of the scaler (crop-region zoom) probe, in milliseconds; runZoomProbe sends three of them. */
data class ScalerProbeMetrics(
    val timeTakenToApplyCropRegion: Long?,
    val timeTakenToResetCropRegion: Long?,
    val faceDetectionTimeMs: Long?,
    val timeTakenToGetScalerFrame: Long?
)
