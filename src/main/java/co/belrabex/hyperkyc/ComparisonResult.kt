/*
 * Holds per-channel difference values and one difference figure across blocks.
 */
package co.belrabex.hyperkyc

internal data class ComparisonResult(
    val channelDiffs: List<Float>,
    val blocksDiff: Float,
)
