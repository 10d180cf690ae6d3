/*
 * Holds a face's measured pixel size, its size bounds, and centering and tilt flags.
 */
package co.belrabex.hyperkyc

data class FaceMetrics(
    val actualFaceSizePx: Int,
    val lowerThresholdPx: Int,
    val upperThresholdPx: Int,
    val isFaceCentered: Boolean,
    val isFaceTilted: Boolean
)
